// Stand-in for Vault's Permission: the type only, as Kpack names it and never calls it.
package net.milkbowl.vault.permission;

public abstract class Permission {
}
