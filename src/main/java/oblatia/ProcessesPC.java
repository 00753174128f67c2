package oblatia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The PC's processes, a line each, as the system's own listing prints them.
 */
public abstract class ProcessesPC implements getAllProcess {

    public abstract ArrayList<String> getAllProcess();

    @Override
    public String getAll() {
        return String.join("\n", getAllProcess());
    }

    // Non-blank lines that the command prints, trimmed
    protected ArrayList<String> lines(String... command) {
        ArrayList<String> lines = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isBlank()) {
                        lines.add(line.trim());
                    }
                }
            }
        } catch (IOException ex) {
            System.err.println("Processes: " + ex.getMessage());
        }
        return lines;
    }

    // "name  pid  session  number  size K", without a header
    public static class WinPr extends ProcessesPC {

        @Override
        public ArrayList<String> getAllProcess() {
            return lines("tasklist", "/fo", "table", "/nh");
        }
    }

    // "user  pid  %cpu  %mem  name", without a header
    public static class UnixPr extends ProcessesPC {

        @Override
        public ArrayList<String> getAllProcess() {
            return lines("ps", "-e", "-o", "user=,pid=,%cpu=,%mem=,comm=");
        }
    }
}
