/*
 * Package-private interface requiring a void refresh method and a long-returning accessor.
 */
package icecube.display;

interface Updateable {
    public void updateDisplay();
    public long getLastUpdateTime();
}
