// Stand-in for the game framework's callback interface, implemented by the game's activity.
package wj.utils;

public interface WJUtilsInterface {
    void iapSuccess(String sku);
}
