/*
 * Entry identified by a namespaced key, with a label, position, score, optional rank and flag
 * bits. Equality and hashing go through the key alone, while sorting puts higher scores first and
 * uses the key to break ties. touch and updateScore push the score forward, either to three days
 * past now or by a decaying amount when the score is already ahead of now.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

class ScoredEntry implements Comparable {
    private final CharSequence label;
    private final String key;
    private final int position;
    private volatile long score = 0L;
    private volatile Integer rank;
    private volatile int flags;

    /**
     * Copies label, key, position, score and rank; flags start at zero.
     */
    ScoredEntry(ScoredEntry copy) {
        this.label = copy.getLabel();
        this.key = copy.getKey();
        this.position = copy.getPosition();
        this.score = copy.getScore();
        this.rank = copy.rank;
    }

    /**
     * Compares by descending score, then by key.
     */
    public int compareRank(@NonNull ScoredEntry another) {
        // A higher score sorts first. Equal scores fall back to the key, so this returns 0 only
        // for equal scores and equal keys.
        if (another.getScore() < getScore()) {
            return -1;
        } else if (another.getScore() == getScore()) {
            return getKey().compareTo(another.getKey());
        } else {
            return 1;
        }
    }

    int getRank() {
        // Falls back to the flag bits when no rank has been set.
        return rank != null ? rank : flags;
    }

    ScoredEntry(String key, CharSequence label, String namespace, int position) {
        this.label = label;
        // The stored key is namespace/key. getNamespace and getLocalKey split it at the first
        // slash, so a namespace containing a slash splits in the wrong place.
        this.key = joinKey(namespace, key);
        this.position = position;
        this.flags = 0;
    }

    String getKey() {
        return key;
    }

    void setRank(int rank) {
        this.rank = rank;
    }

    static String joinKey(String namespace, String key) {
        return namespace + "/" + key;
    }

    /**
     * Synchronized like getScore and updateScore, so a read never interleaves with an update in
     * progress.
     */
    synchronized void setScore(long score) {
        this.score = score;
    }

    void addFlags(int flags) {
        this.flags = this.flags | flags;
    }

    synchronized void updateScore(long nowMs) {
        // 259200000 ms = three days, 86400000 ms = one day
        if (score < nowMs) {
            score = nowMs + 259200000L;
        } else {
            // Example: a score five days ahead gives daysToEnd 5 and effectiveDays 2, so it adds
            // about 0.97² × 259,200,000 ≈ 243.9 million ms. A score at most three days ahead adds
            // the full three days.
            long timeToEnd = score - nowMs;
            long daysToEnd = timeToEnd / 86400000L;
            long highScoreUpdateDelayDays = 3L;
            long effectiveDays = Math.max(daysToEnd - highScoreUpdateDelayDays, 0L);
            double timeDecay = 0.97f;
            double oldTimeDecay = Math.pow(timeDecay, effectiveDays) * 2.592E08;
            // The compound assignment truncates the double to long. The floor of 1 keeps the score
            // rising even when the decayed amount gets tiny.
            score += Math.max(1, oldTimeDecay);
        }
    }

    int getPosition() {
        return position;
    }

    @Override
    public int compareTo(@NonNull Object another) {
        return compareRank((ScoredEntry) another);
    }

    CharSequence getLabel() {
        return label;
    }

    String getNamespace() {
        return key.substring(0, key.indexOf("/"));
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores score, label and flags, matching hashCode, which also uses only the
        // key.
        return o instanceof ScoredEntry && getKey().equals(((ScoredEntry) o).getKey());
    }

    int getFlags() {
        return flags;
    }

    void touch() {
        updateScore(HawkSigner.getNowMs());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    synchronized long getScore() {
        return score;
    }

    String getLocalKey() {
        return key.substring(key.indexOf("/") + 1);
    }

}
