// Stand-in for the Vault economy API, written from the plug-in's calls; not the real Vault.
package net.milkbowl.vault.economy;

/** The outcome of one economy call. */
public class EconomyResponse {
    public enum ResponseType { SUCCESS, FAILURE }

    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(ResponseType type, String errorMessage) {
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
