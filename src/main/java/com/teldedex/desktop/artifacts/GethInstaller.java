/*
 * Declares an empty class with no fields or methods.
 */
package com.teldedex.desktop.artifacts;

public class GethInstaller {

}
