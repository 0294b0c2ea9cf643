/*
 * Gson model of one share behavior from the server: for one strategy, the rank of each app
 * package, whose bits choose what the app gets (1 a new task, 2 text only, 4 an image, 8 a video).
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

class ShareBehavior {
    @SerializedName("strategy")
    InternalShareStrategy strategy;

    @SerializedName("behaviors")
    Map<String, Integer> behaviors;
}
