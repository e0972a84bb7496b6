package com.calvirio.intsmart.tray;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

/**
 * The program's icon in the system tray: a blank placeholder image with the program's name.
 */
public class IntegrationFrame {

    public IntegrationFrame() throws AWTException {
        TrayIcon trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "Calvirio IntSmart");
        trayIcon.setImageAutoSize(true);
        SystemTray.getSystemTray().add(trayIcon);
    }
}
