/*
 * Empty type whose class alone tells it apart wherever instances are passed.
 */
package com.jalroto.hx.entity;

public class UpdateTodayEvent {

}
