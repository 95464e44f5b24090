// Stand-in for the in-app billing helper of Google Play's billing sample: Shop only disposes it.
package com.renmeno.worlds;

public class IabHelper {

    public void dispose() {
    }
}
