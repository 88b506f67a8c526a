// Stand-in for the entry of the server joined (ServerInfo).
package net.minecraft;

public class class_642 {
    public final String field_3761;

    public class_642(String address) {
        this.field_3761 = address;
    }
}
