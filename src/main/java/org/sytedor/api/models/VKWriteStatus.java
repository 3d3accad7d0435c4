/*
 * Empty class with no fields or methods.
 */
package org.sytedor.api.models;

public class VKWriteStatus {
}
