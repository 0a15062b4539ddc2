/*
 * Tells whether Vault can represent an amount exactly. It uses the same VaultAmountRules check and
 * provider fractional digits that VaultEconomyPort applies first, so a price accepted here passes
 * that check while the digits stay the same.
 */
package io.lorrelin.community.platform;

import io.lorrelin.community.application.PricePolicy;
import io.lorrelin.community.domain.MoneyAmount;
import io.lorrelin.community.economy.VaultAmountRules;

import java.util.Objects;

import net.milkbowl.vault.economy.Economy;

/** Vault-specific representability policy. */
public final class VaultPricePolicy implements PricePolicy {
  private final Economy economy;

  public VaultPricePolicy(Economy economy) {
    this.economy = Objects.requireNonNull(economy, "economy");
  }

  @Override
  public boolean supports(MoneyAmount amount) {
    return VaultAmountRules.supports(amount, economy.fractionalDigits());
  }
}
