/*
 * Stand-in for the Samsung Plasma library's item information (the project only names the type).
 */
package com.samsungapps.plasma;

public class ItemInformation {
}
