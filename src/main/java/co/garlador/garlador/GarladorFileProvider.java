/*
 * The file provider through which shared media reach the app the player picks; declared in the
 * manifest under the authority <package>.garlador_file_provider.
 */
package co.garlador.garlador;

import androidx.core.content.FileProvider;

public class GarladorFileProvider extends FileProvider {
}
