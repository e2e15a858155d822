/*
 * A Response whose data payload is a list of users; adds no members.
 */
package com.ixbetra.du.data.model;

import java.util.List;

public class FollowList extends Response<List<User>> {
}
