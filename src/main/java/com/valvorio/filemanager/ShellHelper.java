package com.valvorio.filemanager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a command through the plain shell (no root) and returns what it prints.
 */
public class ShellHelper {

    /** The lines of the command's output; whatever was read before an error. */
    public static List<String> runCommand(String[] command) {
        List<String> lines = new ArrayList<String>();
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            process.waitFor();
        } catch (Exception e) {
        }
        return lines;
    }
}
