/*
 * Keeps one id from MediaFiles.randomId(30), made in the constructor and replaced on each
 * regenerate. The field is volatile so readers on other threads see the latest id.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

/** Id provider that uses a random id from MediaFiles. */
class RandomIdProvider implements IdProvider {

    private volatile String id;

    RandomIdProvider() {
        regenerate();
    }

    @Override
    @NonNull
    public String getId() {
        return id;
    }

    @Override
    public void regenerate() {
        this.id = MediaFiles.randomId(30);
    }
}
