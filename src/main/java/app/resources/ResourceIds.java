/*
 * Static tables of integer resource identifiers, grouped by kind into nested holder classes that
 * other code reads by field name. Styleables pairs int arrays of attribute identifiers with Index
 * fields giving positions in those arrays, and many array entries repeat values held in Drawables.
 * Every field is public static and not final, so none is a compile-time constant: callers read the
 * current value at run time, and any code can reassign it.
 */
package app.resources;

public final class ResourceIds {
    /**
     * Values rise in declaration order with gaps; drawable4 to drawable12 and drawable14 to
     * drawable19 are runs of consecutive numbers. Every value except drawable2 also appears in
     * some Styleables array, for example drawable4 to drawable9 make up styleableArray4.
     */
    public static final class Drawables {
        public static int drawable1 = 2130837543;
        public static int drawable2 = 2130837601;
        public static int drawable3 = 2130837622;
        public static int drawable4 = 2130837624;
        public static int drawable5 = 2130837625;
        public static int drawable6 = 2130837626;
        public static int drawable7 = 2130837627;
        public static int drawable8 = 2130837628;
        public static int drawable9 = 2130837629;
        public static int drawable10 = 2130837630;
        public static int drawable11 = 2130837631;
        public static int drawable12 = 2130837632;
        public static int drawable13 = 2130837650;
        public static int drawable14 = 2130837653;
        public static int drawable15 = 2130837654;
        public static int drawable16 = 2130837655;
        public static int drawable17 = 2130837656;
        public static int drawable18 = 2130837657;
        public static int drawable19 = 2130837658;
        public static int drawable20 = 2130837718;
        public static int drawable21 = 2130837769;

        /**
         * Private constructors here and in the other holders stop instantiation, since the classes
         * carry only static fields.
         */
        private Drawables() {
        }
    }

    /**
     * Two consecutive runs: id1 to id7 cover 2131034187 to 2131034193, and id8 to id22 resume at
     * 2131034203, ten above id7, up to 2131034217.
     */
    public static final class Ids {
        public static int id1 = 2131034187;
        public static int id2 = 2131034188;
        public static int id3 = 2131034189;
        public static int id4 = 2131034190;
        public static int id5 = 2131034191;
        public static int id6 = 2131034192;
        public static int id7 = 2131034193;
        public static int id8 = 2131034203;
        public static int id9 = 2131034204;
        public static int id10 = 2131034205;
        public static int id11 = 2131034206;
        public static int id12 = 2131034207;
        public static int id13 = 2131034208;
        public static int id14 = 2131034209;
        public static int id15 = 2131034210;
        public static int id16 = 2131034211;
        public static int id17 = 2131034212;
        public static int id18 = 2131034213;
        public static int id19 = 2131034214;
        public static int id20 = 2131034215;
        public static int id21 = 2131034216;
        public static int id22 = 2131034217;

        private Ids() {
        }
    }

    /**
     * Only layout1 and layout2 are consecutive; layout3 and layout4 sit two apart.
     */
    public static final class Layouts {
        public static int layout1 = 2130968647;
        public static int layout2 = 2130968648;
        public static int layout3 = 2130968659;
        public static int layout4 = 2130968661;

        private Layouts() {
        }
    }

    /**
     * One unbroken run of twelve values, from string1 at 2131099768 to string12 at 2131099779.
     */
    public static final class Strings {
        public static int string1 = 2131099768;
        public static int string2 = 2131099769;
        public static int string3 = 2131099770;
        public static int string4 = 2131099771;
        public static int string5 = 2131099772;
        public static int string6 = 2131099773;
        public static int string7 = 2131099774;
        public static int string8 = 2131099775;
        public static int string9 = 2131099776;
        public static int string10 = 2131099777;
        public static int string11 = 2131099778;
        public static int string12 = 2131099779;

        private Strings() {
        }
    }

    /**
     * Declaration order is not numeric order: the lettered dimenA1 to dimenI1 come first yet hold
     * the highest values, while dimen1 to dimen26 rise from 2131165231 to 2131165330.
     */
    public static final class Dimens {
        public static int dimenA1 = 2131165356;
        public static int dimenB1 = 2131165366;
        public static int dimenC1 = 2131165367;
        public static int dimenD1 = 2131165368;
        public static int dimenE1 = 2131165369;
        public static int dimenF1 = 2131165370;
        public static int dimenG1 = 2131165373;
        public static int dimenH1 = 2131165374;
        public static int dimenI1 = 2131165377;
        public static int dimen1 = 2131165231;
        public static int dimen2 = 2131165233;
        public static int dimen3 = 2131165234;
        public static int dimen4 = 2131165240;
        public static int dimen5 = 2131165241;
        public static int dimen6 = 2131165249;
        public static int dimen7 = 2131165252;
        public static int dimen8 = 2131165253;
        public static int dimen9 = 2131165260;
        public static int dimen10 = 2131165274;
        public static int dimen11 = 2131165281;
        public static int dimen12 = 2131165287;
        public static int dimen13 = 2131165288;
        public static int dimen14 = 2131165292;
        public static int dimen15 = 2131165299;
        public static int dimen16 = 2131165302;
        public static int dimen17 = 2131165304;
        public static int dimen18 = 2131165305;
        public static int dimen19 = 2131165315;
        public static int dimen20 = 2131165316;
        public static int dimen21 = 2131165317;
        public static int dimen22 = 2131165318;
        public static int dimen23 = 2131165319;
        public static int dimen24 = 2131165328;
        public static int dimen25 = 2131165329;
        public static int dimen26 = 2131165330;

        private Dimens() {
        }
    }

    // Index fields give the position of an attribute within the styleable array they are named after.
    public static final class Styleables {
        /**
         * Worked example: styleableArray7 has two entries, so styleableArray7Index1 = 1 selects
         * its second value, 16844052; an index at or beyond an array's length would throw
         * ArrayIndexOutOfBoundsException when used on it.
         */
        public static int styleableArray7Index1 = 1;
        public static int styleableArray5Index1 = 1;
        public static int styleableArray5Index2 = 2;
        public static int styleableArray6Index1 = 1;
        public static int styleableArray6Index2 = 2;
        public static int styleableArray6Index10 = 10;
        public static int styleableArray6Index11 = 11;
        /**
         * Index0 fields have no initializer, so Java sets them to 0, the first position. Static
         * fields initialize in textual order, but no field here reads another, so the scattered
         * order changes nothing.
         */
        public static int styleableArray5Index0;
        public static int styleableArray5Index3 = 3;
        public static int styleableArray5Index4 = 4;
        public static int styleableArray5Index5 = 5;
        public static int styleableArray5Index6 = 6;
        public static int styleableArray5Index7 = 7;
        public static int styleableArray5Index8 = 8;
        public static int styleableArray5Index9 = 9;
        public static int styleableArray6Index7 = 7;
        public static int styleableArray6Index8 = 8;
        public static int styleableArray6Index9 = 9;
        public static int styleableArray7Index0;
        public static int styleableArray6Index0;
        public static int styleableArray6Index3 = 3;
        public static int styleableArray6Index4 = 4;
        public static int styleableArray6Index5 = 5;
        public static int styleableArray6Index6 = 6;
        public static int styleableArray1Index0;
        public static int styleableArray1Index1 = 1;
        public static int styleableArray1Index2 = 2;
        public static int styleableArray2Index0;
        /**
         * Three entries, read through styleableArray1Index0 to Index2; the last equals
         * Drawables.drawable1.
         */
        public static int[] styleableArray1 = {16843173, 16843551, 2130837543};
        /**
         * Two entries equal to drawable13 and drawable20, read through styleableArray2Index0 and
         * the Index1 field declared below the arrays.
         */
        public static int[] styleableArray2 = {2130837650, 2130837718};
        /**
         * Seven entries for Index0 to Index6; positions 1 to 6 equal drawable14 to drawable19 in
         * order.
         */
        public static int[] styleableArray3 = {16842931, 2130837653, 2130837654, 2130837655, 2130837656, 2130837657, 2130837658};
        /**
         * Six entries matching drawable4 to drawable9, so styleableArray4[styleableArray4Index2]
         * gives the same number as Drawables.drawable6.
         */
        public static int[] styleableArray4 = {2130837624, 2130837625, 2130837626, 2130837627, 2130837628, 2130837629};
        /**
         * Ten entries for Index0 to Index9; positions 5 to 9 equal drawable3, drawable10,
         * drawable11, drawable12 and drawable21.
         */
        public static int[] styleableArray5 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130837622, 2130837630, 2130837631, 2130837632, 2130837769};
        /**
         * Twelve entries, which is why its index fields run up to styleableArray6Index11.
         */
        public static int[] styleableArray6 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        /**
         * Its first entry is the same value as the first entry of styleableArray1.
         */
        public static int[] styleableArray7 = {16843173, 16844052};
        public static int styleableArray2Index1 = 1;
        public static int styleableArray3Index0;
        public static int styleableArray3Index1 = 1;
        public static int styleableArray3Index2 = 2;
        public static int styleableArray3Index3 = 3;
        public static int styleableArray3Index4 = 4;
        public static int styleableArray3Index5 = 5;
        public static int styleableArray3Index6 = 6;
        public static int styleableArray4Index0;
        public static int styleableArray4Index1 = 1;
        public static int styleableArray4Index2 = 2;
        public static int styleableArray4Index3 = 3;
        public static int styleableArray4Index4 = 4;
        public static int styleableArray4Index5 = 5;

        private Styleables() {
        }
    }

    /**
     * Ascending values; menu1 and menu2 are consecutive, as are menu6 to menu8.
     */
    public static final class Menus {
        public static int menu1 = 2131493101;
        public static int menu2 = 2131493102;
        public static int menu3 = 2131493104;
        public static int menu4 = 2131493107;
        public static int menu5 = 2131493109;
        public static int menu6 = 2131493214;
        public static int menu7 = 2131493215;
        public static int menu8 = 2131493216;

        private Menus() {
        }
    }

    /**
     * Single-entry holder, following the same pattern as the others.
     */
    public static final class Animations {
        public static int animation1 = 2131230725;

        private Animations() {
        }
    }

    public static final class Raws {
        public static int raw1 = 2131427396;

        private Raws() {
        }
    }

    /**
     * Values come in consecutive pairs: color1 and color2, color3 and color4, color5 and color6.
     */
    public static final class Colors {
        public static int color1 = 2131296286;
        public static int color2 = 2131296287;
        public static int color3 = 2131296294;
        public static int color4 = 2131296295;
        public static int color5 = 2131296299;
        public static int color6 = 2131296300;

        private Colors() {
        }
    }

    /**
     * The outer class is likewise never instantiated and serves only as a namespace for the nested
     * holders.
     */
    private ResourceIds() {
    }
}
