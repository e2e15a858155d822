/*
 * Pairs one User in obj with a double value held in dis.
 */
package com.ixbetra.du.data.model;

public class Item {

    public User obj;
    public double dis;
}
