/*
 * Data holder wrapping a list of Dynamic entries in a field named list.
 */
package com.ixbetra.du.data.model;

import java.util.List;

public class Dynamics {

    public List<Dynamic> list;
}
