// Stand-in for Minecraft's Screen: which modifier keys are held; SRG and official names agree.
package net.minecraft.client.gui.screens;

public abstract class Screen {
    private static boolean shift;
    private static boolean control;
    private static boolean alt;

    public static void setModifiers(boolean shiftDown, boolean controlDown, boolean altDown) {
        shift = shiftDown;
        control = controlDown;
        alt = altDown;
    }

    public static boolean m_96638_() {
        return shift;
    }

    public static boolean m_96637_() {
        return control;
    }

    public static boolean m_96639_() {
        return alt;
    }

    public static boolean hasControlDown() {
        return m_96637_();
    }
}
