// Stand-in for the container engine's VUserInfo: one virtual user.
package com.elrozo.virtual.os;

public class VUserInfo {
    public final int id;
    public final String name;

    public VUserInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
