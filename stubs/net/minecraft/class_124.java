// Stand-in for the chat colours (Formatting) that the mod uses.
package net.minecraft;

public enum class_124 {
    field_1061, // red
    field_1076, // light purple
    field_1080 // grey
}
