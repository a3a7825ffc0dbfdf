/*
 * Builds a hardware identification string from OSHI data. It joins the computer system's
 * manufacturer, model and serial, the processor description, and the baseboard's manufacturer,
 * model and serial in that order, with no separators. Non-printable characters are then removed.
 */
package com.teltalio.gematik.kim.clientmodul.keytool.helper;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;

public class SystemInfoUtil {

  private SystemInfoUtil() {
  }

  public static String collectHwInfo() {
    SystemInfo systemInfo = new SystemInfo();
    HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
    ComputerSystem computerSystem = hardwareAbstractionLayer.getComputerSystem();
    String systemID = computerSystem.getManufacturer();
    systemID += computerSystem.getModel();
    systemID += computerSystem.getSerialNumber();
    // The processor's whole toString text becomes part of the identifier, not a single field.
    systemID += hardwareAbstractionLayer.getProcessor().toString();
    Baseboard baseboard = computerSystem.getBaseboard();
    systemID += baseboard.getManufacturer();
    systemID += baseboard.getModel();
    systemID += baseboard.getSerialNumber();

    // Keep only printable ASCII characters
    systemID = systemID.replaceAll("\\P{Print}", "");

    return systemID;
  }
}
