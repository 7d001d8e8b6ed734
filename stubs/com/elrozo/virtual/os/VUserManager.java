// Stand-in for the container engine's VUserManager: the virtual users, one file per user under
// virtual/data/system/users holding its name. User 0 always exists.
package com.elrozo.virtual.os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class VUserManager {
    private static final VUserManager INSTANCE = new VUserManager();

    private VUserManager() {
    }

    public static VUserManager get() {
        return INSTANCE;
    }

    /** Sorted by id. The stand-in has no dying users, so the flag changes nothing. */
    public synchronized List<VUserInfo> getUsers(boolean excludeDying) {
        List<VUserInfo> users = new ArrayList<>();
        users.add(new VUserInfo(0, "Owner"));
        File[] files = VEnvironment.getSystemUsersDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                int id = parseId(file.getName());
                if (id <= 0) {
                    continue;
                }
                try {
                    users.add(new VUserInfo(id, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                } catch (IOException ignored) {
                }
            }
        }
        users.sort((left, right) -> Integer.compare(left.id, right.id));
        return users;
    }

    /** Takes the next id after the highest one; returns null when the user can't be stored. */
    public synchronized VUserInfo createUser(String name, int flags) {
        int id = 0;
        for (VUserInfo user : getUsers(false)) {
            id = Math.max(id, user.id);
        }
        id += 1;
        File directory = VEnvironment.getSystemUsersDirectory();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        try (FileOutputStream output = new FileOutputStream(new File(directory, Integer.toString(id)))) {
            output.write(name.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        return new VUserInfo(id, name);
    }

    public boolean exists(int userId) {
        return userId == 0 || (userId > 0
                && new File(VEnvironment.getSystemUsersDirectory(), Integer.toString(userId)).isFile());
    }

    private static int parseId(String name) {
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
