/*
 * Contract for values that write themselves into a report, as JSON properties or as text, with
 * their keys built from a prefix.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

interface ReportWriter {
	public void addToJson(final @NonNull JsonObject json, final @NonNull String keyPrefix);
	public void appendTo(final @NonNull StringBuilder builder, final @NonNull String keyPrefix);
}
