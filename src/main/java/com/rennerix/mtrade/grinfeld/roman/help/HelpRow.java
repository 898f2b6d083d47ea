/*
 * Marker type for help list rows, which HelpAdapter tells apart with instanceof.
 */
package com.rennerix.mtrade.grinfeld.roman.help;

public interface HelpRow {
}
