/*
 * Empty AppEvent subclass with a public default constructor and no payload.
 */
package com.valrorio.appviewer.events;

public class PlainEvent extends AppEvent {
}
