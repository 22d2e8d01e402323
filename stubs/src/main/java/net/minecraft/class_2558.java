/* Stand-in for Minecraft's ClickEvent (class_2558), not part of the mod: the command a click runs. */
package net.minecraft;

public record class_2558(class_2559 action, String value) {
    public String method_10844() {
        return value;
    }

    public enum class_2559 { field_11750 }
}
