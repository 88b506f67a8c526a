// Stand-in for the game's utilities (Util): the operating system, whose browser here prints what it opens.
package net.minecraft;

import java.net.URI;

public final class class_156 {
    private static final class_158 OPERATING_SYSTEM = new class_158();

    private class_156() {
    }

    public static class_158 method_668() {
        return OPERATING_SYSTEM;
    }

    public static class class_158 {
        public void method_673(URI uri) {
            System.out.println("[browser] opening " + uri);
        }
    }
}
