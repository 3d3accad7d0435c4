/*
 * Declares an empty class with no fields or methods.
 */
package org.sytedor.messenger;

public class AudioMessagesController
{
}
