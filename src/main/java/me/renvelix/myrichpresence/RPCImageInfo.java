/*
 * Holds one presence image's on/off flag, key and hover text, and is saved as part of its profile.
 */
package me.renvelix.myrichpresence;

import java.io.Serializable;

public class RPCImageInfo implements Serializable {

    public boolean enabled;
    public String imageKey;
    public String imageText;

}
