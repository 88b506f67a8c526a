// Stand-in for a chat click event (ClickEvent); class_10609 is the one that runs a command.
package net.minecraft;

public interface class_2558 {
    record class_10609(String command) implements class_2558 {
    }
}
