package at.evronix.helper;

import java.util.EventListener;

/**
 * Marker for the listeners a client informs about the terminal's progress during a command; each
 * client takes the kind it supports (see ECRBase.addListener).
 */
public interface StatusInformationListener extends EventListener {
}
