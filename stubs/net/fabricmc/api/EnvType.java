// Stand-in for Fabric Loader's EnvType: the side a type belongs to (only CLIENT is used).
package net.fabricmc.api;

public enum EnvType {
    CLIENT
}
