/* Stand-in for Minecraft's Text (class_2561), not part of the mod: content, style and appended parts. */
package net.minecraft;

import java.util.List;

public interface class_2561 {
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** The content with every appended part, as the client shows it. */
    String getString();

    class_2583 method_10866();

    List<class_2561> method_10855();
}
