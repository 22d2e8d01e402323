/* Stand-in for Minecraft's Style (class_2583), not part of the mod: each "with" gives a changed copy. */
package net.minecraft;

public record class_2583(class_124 color, Boolean bold, class_2558 click, class_2568 hover) {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null);

    public class_2583 method_10977(class_124 color) {
        return new class_2583(color, bold, click, hover);
    }

    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, click, hover);
    }

    public class_2583 method_10958(class_2558 click) {
        return new class_2583(color, bold, click, hover);
    }

    public class_2583 method_10949(class_2568 hover) {
        return new class_2583(color, bold, click, hover);
    }

    public class_2558 method_10970() {
        return click;
    }
}
