/*
 * Stand-in for the table class of the mobile DB protocol library, which no package registry
 * serves. GraphicModel only stores and returns tables, so this class has no members.
 */
package org.ubiworks.mobile.protocol.mdbc.android;

public class MTable {
}
