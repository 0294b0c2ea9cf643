/*
 * One app activity that can receive a share: its package is the entry's namespace, its activity
 * the local key, and its icon resource the position.
 */
package co.garlador.garlador;

class ShareTarget extends ScoredEntry {
    ShareTarget(String activity, CharSequence label, String packageName, int icon) {
        super(activity, label, packageName, icon);
    }

    String getPackageName() {
        return getNamespace();
    }

    int getIcon() {
        return getPosition();
    }
}
