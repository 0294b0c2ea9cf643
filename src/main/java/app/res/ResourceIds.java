/*
 * Holds integer resource identifiers grouped by resource kind. Each group is a nested class with a
 * private constructor, so none is ever instantiated. The styleable group mixes small int indexes
 * with int arrays whose entries repeat values from DrawableRes. All fields are public static but
 * not final, so they are not compile-time constants: they cannot serve as switch case labels, and
 * any code can reassign them at runtime.
 */
package app.res;

public final class ResourceIds {
    private ResourceIds() {}

    public static final class DrawableRes {
        private DrawableRes() {}

        /**
         * Values ascend with gaps, from 2130837543 to 2130837769; styleableRes34 to styleableRes36
         * repeat many of them, so a change here must be matched there.
         */
        public static int drawableRes1 = 2130837543;
        public static int drawableRes2 = 2130837622;
        public static int drawableRes3 = 2130837624;
        public static int drawableRes4 = 2130837625;
        public static int drawableRes5 = 2130837626;
        public static int drawableRes6 = 2130837627;
        public static int drawableRes7 = 2130837628;
        public static int drawableRes8 = 2130837629;
        public static int drawableRes9 = 2130837630;
        public static int drawableRes10 = 2130837631;
        public static int drawableRes11 = 2130837632;
        public static int drawableRes12 = 2130837769;
    }

    public static final class IntegerRes {
        private IntegerRes() {}

        /**
         * As in every group, these IDs ascend in declaration order, with a gap between integerRes2
         * at 2130968648 and integerRes3 at 2130968659.
         */
        public static int integerRes1 = 2130968647;
        public static int integerRes2 = 2130968648;
        public static int integerRes3 = 2130968659;
        public static int integerRes4 = 2130968661;
    }

    public static final class StringRes {
        private StringRes() {}

        /**
         * stringRes1 to stringRes7 are consecutive, then the run resumes at stringRes8 =
         * 2131034203, skipping nine values, and stays consecutive through stringRes22.
         */
        public static int stringRes1 = 2131034187;
        public static int stringRes2 = 2131034188;
        public static int stringRes3 = 2131034189;
        public static int stringRes4 = 2131034190;
        public static int stringRes5 = 2131034191;
        public static int stringRes6 = 2131034192;
        public static int stringRes7 = 2131034193;
        public static int stringRes8 = 2131034203;
        public static int stringRes9 = 2131034204;
        public static int stringRes10 = 2131034205;
        public static int stringRes11 = 2131034206;
        public static int stringRes12 = 2131034207;
        public static int stringRes13 = 2131034208;
        public static int stringRes14 = 2131034209;
        public static int stringRes15 = 2131034210;
        public static int stringRes16 = 2131034211;
        public static int stringRes17 = 2131034212;
        public static int stringRes18 = 2131034213;
        public static int stringRes19 = 2131034214;
        public static int stringRes20 = 2131034215;
        public static int stringRes21 = 2131034216;
        public static int stringRes22 = 2131034217;
    }

    public static final class BoolRes {
        private BoolRes() {}

        /**
         * All twelve values are consecutive, from 2131099768 to 2131099779, rising by one per
         * field.
         */
        public static int boolRes1 = 2131099768;
        public static int boolRes2 = 2131099769;
        public static int boolRes3 = 2131099770;
        public static int boolRes4 = 2131099771;
        public static int boolRes5 = 2131099772;
        public static int boolRes6 = 2131099773;
        public static int boolRes7 = 2131099774;
        public static int boolRes8 = 2131099775;
        public static int boolRes9 = 2131099776;
        public static int boolRes10 = 2131099777;
        public static int boolRes11 = 2131099778;
        public static int boolRes12 = 2131099779;
    }

    public static final class DimenRes {
        private DimenRes() {}

        /**
         * Unlike the boolean group, these IDs are sparse: dimenRes1 = 2131165231 but dimenRes2 =
         * 2131165233, so an ID cannot be computed from the field number by adding an offset.
         */
        public static int dimenRes1 = 2131165231;
        public static int dimenRes2 = 2131165233;
        public static int dimenRes3 = 2131165234;
        public static int dimenRes4 = 2131165240;
        public static int dimenRes5 = 2131165241;
        public static int dimenRes6 = 2131165249;
        public static int dimenRes7 = 2131165252;
        public static int dimenRes8 = 2131165260;
        public static int dimenRes9 = 2131165281;
        public static int dimenRes10 = 2131165287;
        public static int dimenRes11 = 2131165288;
        public static int dimenRes12 = 2131165292;
        public static int dimenRes13 = 2131165299;
        public static int dimenRes14 = 2131165304;
        public static int dimenRes15 = 2131165305;
        public static int dimenRes16 = 2131165316;
        public static int dimenRes17 = 2131165317;
        public static int dimenRes18 = 2131165318;
        public static int dimenRes19 = 2131165319;
        public static int dimenRes20 = 2131165329;
        public static int dimenRes21 = 2131165330;
        public static int dimenRes22 = 2131165366;
        public static int dimenRes23 = 2131165367;
        public static int dimenRes24 = 2131165368;
        public static int dimenRes25 = 2131165369;
        public static int dimenRes26 = 2131165370;
        public static int dimenRes27 = 2131165373;
        public static int dimenRes28 = 2131165374;
    }

    public static final class AnimRes {
        private AnimRes() {}

        public static int animRes1 = 2131230725;
    }

    public static final class IdRes {
        private IdRes() {}

        /**
         * The IDs come in consecutive pairs separated by gaps: 2131296286 and 2131296287, then
         * 2131296294 and 2131296295, then 2131296299 and 2131296300.
         */
        public static int idRes1 = 2131296286;
        public static int idRes2 = 2131296287;
        public static int idRes3 = 2131296294;
        public static int idRes4 = 2131296295;
        public static int idRes5 = 2131296299;
        public static int idRes6 = 2131296300;
    }

    public static final class ColorRes {
        private ColorRes() {}

        public static int colorRes1 = 2131427396;
    }

    public static final class LayoutRes {
        private LayoutRes() {}

        /**
         * The values jump from 2131493109 at layoutRes5 to 2131493214 at layoutRes6, so these IDs
         * are not one contiguous range.
         */
        public static int layoutRes1 = 2131493101;
        public static int layoutRes2 = 2131493102;
        public static int layoutRes3 = 2131493104;
        public static int layoutRes4 = 2131493107;
        public static int layoutRes5 = 2131493109;
        public static int layoutRes6 = 2131493214;
        public static int layoutRes7 = 2131493215;
    }

    public static final class StyleableRes {
        private StyleableRes() {}

        /**
         * From here to styleableRes33 the values are small indexes rather than resource IDs; this
         * first run goes from 3 to 11, and the values restart at 0 at styleableRes10, 12, 15, 21
         * and 31.
         */
        public static int styleableRes1 = 3;
        public static int styleableRes2 = 4;
        public static int styleableRes3 = 5;
        public static int styleableRes4 = 6;
        public static int styleableRes5 = 7;
        public static int styleableRes6 = 8;
        public static int styleableRes7 = 9;
        public static int styleableRes8 = 10;
        public static int styleableRes9 = 11;
        /**
         * Each restart begins a new run of consecutive indexes: 0 to 1 here, then 0 to 2, 0 to 5,
         * 0 to 9 and 0 to 2.
         */
        public static int styleableRes10 = 0;
        public static int styleableRes11 = 1;
        public static int styleableRes12 = 0;
        public static int styleableRes13 = 1;
        public static int styleableRes14 = 2;
        public static int styleableRes15 = 0;
        public static int styleableRes16 = 1;
        public static int styleableRes17 = 2;
        public static int styleableRes18 = 3;
        public static int styleableRes19 = 4;
        public static int styleableRes20 = 5;
        public static int styleableRes21 = 0;
        public static int styleableRes22 = 1;
        public static int styleableRes23 = 2;
        public static int styleableRes24 = 3;
        public static int styleableRes25 = 4;
        public static int styleableRes26 = 5;
        public static int styleableRes27 = 6;
        public static int styleableRes28 = 7;
        public static int styleableRes29 = 8;
        public static int styleableRes30 = 9;
        public static int styleableRes31 = 0;
        public static int styleableRes32 = 1;
        public static int styleableRes33 = 2;
        /**
         * The last entry equals drawableRes1, and the first entry is shared with styleableRes38.
         */
        public static int[] styleableRes34 = {16843173, 16843551, 2130837543};
        /**
         * These six entries equal drawableRes3 through drawableRes8, in the same order.
         */
        public static int[] styleableRes35 = {2130837624, 2130837625, 2130837626, 2130837627, 2130837628, 2130837629};
        /**
         * The last five entries equal drawableRes2, drawableRes9, drawableRes10, drawableRes11 and
         * drawableRes12, and the whole array is in ascending order.
         */
        public static int[] styleableRes36 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130837622, 2130837630, 2130837631, 2130837632, 2130837769};
        /**
         * Twelve entries in ascending order, none of them shared with the DrawableRes group.
         */
        public static int[] styleableRes37 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        /**
         * Two entries in ascending order; because the array fields are not final and arrays are
         * mutable, both the references and their elements can be changed at runtime.
         */
        public static int[] styleableRes38 = {16843173, 16844052};
    }
}
