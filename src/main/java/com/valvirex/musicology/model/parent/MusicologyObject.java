/*
 * Empty Serializable base type; subclasses inherit serializability and nothing else.
 */
package com.valvirex.musicology.model.parent;

import java.io.Serializable;

public class MusicologyObject implements Serializable  {

}
