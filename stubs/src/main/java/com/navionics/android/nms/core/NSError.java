// Stand-in for the Navionics SDK's NSError (the SDK isn't available on this host): receives the
// reason a Navionics call failed, shown by toString().
package com.navionics.android.nms.core;

public class NSError {

    private String description;

    public NSError() {
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description == null ? "NSError" : "NSError: " + description;
    }
}
