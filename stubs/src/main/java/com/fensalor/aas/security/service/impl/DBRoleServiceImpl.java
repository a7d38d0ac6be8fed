/*
 * Stand-in for the application server's role service: instead of a database it reads role names, one a line,
 * from <domain>/config/roles.txt; with no such file it answers null.
 */
package com.fensalor.aas.security.service.impl;

import com.fensalor.aas.security.entity.DBRole;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class DBRoleServiceImpl {

    public List<DBRole> findAllRole() {
        Path file = Paths.get(System.getProperty("com.fensalor.aas.instanceRoot", "."), "config", "roles.txt");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            List<DBRole> roles = new ArrayList<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    roles.add(new DBRole(line.trim()));
                }
            }
            return roles;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }
}
