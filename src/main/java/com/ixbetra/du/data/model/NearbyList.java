/*
 * Data holder wrapping a list of Item entries in the field results.
 */
package com.ixbetra.du.data.model;

import java.util.List;

public class NearbyList {
    public List<Item> results;
}
