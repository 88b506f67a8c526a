// Stand-in for a text style (Style): each method gives a changed copy.
package net.minecraft;

/**
 * Holds only colour, underline, bold and click; the game's Style carries more.
 */
public record class_2583(class_124 color, boolean underline, boolean bold, class_2558 clickEvent) {
    public static final class_2583 field_24360 = new class_2583(null, false, false, null);

    public class_2583 method_10977(class_124 color) {
        return new class_2583(color, underline, bold, clickEvent);
    }

    public class_2583 method_30938(boolean underline) {
        return new class_2583(color, underline, bold, clickEvent);
    }

    public class_2583 method_10982(boolean bold) {
        return new class_2583(color, underline, bold, clickEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, underline, bold, clickEvent);
    }
}
