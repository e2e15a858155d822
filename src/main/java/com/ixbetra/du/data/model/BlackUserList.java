/*
 * Data holder whose one field carries users under the name blackUser.
 */
package com.ixbetra.du.data.model;

import java.util.List;

public class BlackUserList {

    public List<User> blackUser;
}
