// Stand-in for the Minecraft server's console output: every printed line, kept for tests and echoed to stdout.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

public class StandInOutput {

    private final List<String> lines = new ArrayList<>();

    public void print(String line) {
        String clean = ChatColor.stripColor(line);
        synchronized (lines) {
            lines.add(clean);
            System.out.println(clean);
            System.out.flush();
            lines.notifyAll();
        }
    }

    public int mark() {
        synchronized (lines) {
            return lines.size();
        }
    }

    public List<String> copy() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public String await(int from, String contains, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lines) {
            int i = Math.max(0, from);
            while (true) {
                for (; i < lines.size(); i++) {
                    if (lines.get(i).contains(contains))
                        return lines.get(i);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new AssertionError("No output line containing \"" + contains + "\" from line " + from
                            + " within " + timeoutMillis + " ms; lines since then: " + lines.subList(Math.min(Math.max(0, from), lines.size()), lines.size()));
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("Interrupted while waiting for \"" + contains + "\"");
                }
            }
        }
    }
}
