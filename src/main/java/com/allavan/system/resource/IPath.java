/*
 * Declares a serializable path that exposes its path string and name.
 */
package com.allavan.system.resource;

import java.io.Serializable;

public interface IPath extends Serializable{

	String getPath();

	String getName();
}
