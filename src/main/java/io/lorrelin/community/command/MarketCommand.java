/*
 * Handles the market command and its tab completion, sending player subcommands to the GUI,
 * per-player view preferences or the listing and claim services, and "admin" subcommands to
 * inspection, recovery and reconciliation. Every store or service call runs through
 * scheduler.async, and its whenComplete callback reports the outcome. Replies go back through
 * send, which moves onto the player's entity scheduler or the global scheduler instead of
 * answering from the worker thread. Search, filter and sort choices are saved in preferences, and
 * query reads them back each time a browse view opens. Failures are unwrapped from
 * CompletionException, logged, and shown to the user only as errors.internal.
 */
package io.lorrelin.community.command;

import io.lorrelin.community.application.ClaimResult;
import io.lorrelin.community.application.ClaimStatus;
import io.lorrelin.community.application.DeliveryClaimService;
import io.lorrelin.community.application.ExternalResolution;
import io.lorrelin.community.application.ListingResolution;
import io.lorrelin.community.application.ListingService;
import io.lorrelin.community.application.MarketStore;
import io.lorrelin.community.application.PayoutClaimService;
import io.lorrelin.community.application.ReconciliationService;
import io.lorrelin.community.application.RecoveryService;
import io.lorrelin.community.application.TransactionResolution;
import io.lorrelin.community.domain.AuditEvent;
import io.lorrelin.community.domain.Delivery;
import io.lorrelin.community.domain.MarketQuery;
import io.lorrelin.community.domain.MarketSort;
import io.lorrelin.community.domain.MarketTransaction;
import io.lorrelin.community.domain.MoneyAmount;
import io.lorrelin.community.domain.Payout;
import io.lorrelin.community.i18n.LocaleService;
import io.lorrelin.community.platform.MarketSettings;
import io.lorrelin.community.platform.PaperSchedulerBridge;
import io.lorrelin.community.ui.MarketGui;
import io.lorrelin.community.ui.MarketUiLayout;
import io.lorrelin.community.ui.MarketViewPreferences;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Player, maintenance, search/filter, and reconciliation console handler. */
public final class MarketCommand implements CommandExecutor, TabCompleter {
  /**
   * Caps each of the two pending lists one claim command loads, so a single claim handles at most
   * 50 deliveries and 50 payouts; anything beyond that needs another claim.
   */
  private static final int CLAIM_BATCH = 50;

  private final JavaPlugin plugin;
  private final PaperSchedulerBridge scheduler;
  private final MarketSettings settings;
  private final MarketStore store;
  private final ListingService listingService;
  private final DeliveryClaimService deliveryClaimService;
  private final PayoutClaimService payoutClaimService;
  private final RecoveryService recoveryService;
  private final ReconciliationService reconciliationService;
  private final LocaleService locales;
  private final MarketGui gui;
  private final Clock clock;
  /**
   * Per-player store of search text, material filter and sort that query turns into a MarketQuery.
   */
  private final MarketViewPreferences preferences;

  /**
   * Every dependency is required; a null throws NullPointerException carrying the parameter name,
   * so a bad wiring fails at startup rather than on first use.
   */
  public MarketCommand(
      JavaPlugin plugin,
      PaperSchedulerBridge scheduler,
      MarketSettings settings,
      MarketStore store,
      ListingService listingService,
      DeliveryClaimService deliveryClaimService,
      PayoutClaimService payoutClaimService,
      RecoveryService recoveryService,
      ReconciliationService reconciliationService,
      LocaleService locales,
      MarketGui gui,
      MarketViewPreferences preferences,
      Clock clock) {
    this.plugin = Objects.requireNonNull(plugin, "plugin");
    this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    this.settings = Objects.requireNonNull(settings, "settings");
    this.store = Objects.requireNonNull(store, "store");
    this.listingService = Objects.requireNonNull(listingService, "listingService");
    this.deliveryClaimService = Objects.requireNonNull(deliveryClaimService, "deliveryClaimService");
    this.payoutClaimService = Objects.requireNonNull(payoutClaimService, "payoutClaimService");
    this.recoveryService = Objects.requireNonNull(recoveryService, "recoveryService");
    this.reconciliationService = Objects.requireNonNull(reconciliationService, "reconciliationService");
    this.locales = Objects.requireNonNull(locales, "locales");
    this.gui = Objects.requireNonNull(gui, "gui");
    this.preferences = Objects.requireNonNull(preferences, "preferences");
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // An empty argument list means browse, so the bare command opens the market.
    String sub = args.length == 0 ? "browse" : args[0].toLowerCase(Locale.ROOT);
    // Admin is routed before the player-only check so the console can use it; handleAdmin does its
    // own market.admin check instead of requiring market.use.
    if (sub.equals("admin")) {
      return handleAdmin(sender, args);
    }
    if (!(sender instanceof Player player)) {
      locales.send(sender, "errors.player-only");
      return true;
    }
    if (!player.hasPermission("market.use")) {
      locales.send(player, "errors.no-permission");
      return true;
    }
    // Every branch yields true, so Bukkit never prints the command's registered usage text;
    // unknown words fall through to the help message.
    return switch (sub) {
      case "browse", "open" -> { gui.openBrowse(player, query(player)); yield true; }
      case "sell" -> { handleSell(player, args); yield true; }
      case "mine" -> { gui.openMine(player, query(player)); yield true; }
      case "claim" -> { handleClaim(player); yield true; }
      case "search" -> { handleSearch(player, args); yield true; }
      case "filter" -> { handleFilter(player, args); yield true; }
      case "sort", "order" -> { handleSort(player, args); yield true; }
      case "cancel" -> { handleCancel(player, args); yield true; }
      case "help" -> { locales.send(player, "commands.help"); yield true; }
      default -> { locales.send(player, "commands.help"); yield true; }
    };
  }

  /**
   * Creates a listing from the player's held item at a given price; needs market.sell in addition
   * to market.use and exactly one argument after "sell", and a wrong argument count is reported as
   * an invalid price.
   */
  private void handleSell(Player player, String[] args) {
    if (!player.hasPermission("market.sell")) {
      locales.send(player, "errors.no-permission");
      return;
    }
    if (args.length != 2) {
      locales.send(player, "errors.invalid-price");
      return;
    }
    MoneyAmount price;
    try {
      price = MarketCommandParser.price(args[1]);
    } catch (IllegalArgumentException exception) {
      locales.send(player, "errors.invalid-price");
      return;
    }
    UUID playerId = player.getUniqueId();
    // Expiry is fixed now, before the async hop, as clock time plus the configured duration; with
    // a 48-hour duration, a command at time T lists until T plus 48 hours.
    Instant expiresAt = clock.instant().plus(settings.listingDuration());
    // Only the UUID is captured for the worker and the callback; the reply is delivered through
    // send, which finds the player again on their entity scheduler.
    scheduler
        .async(() -> listingService.createListing(playerId, price, expiresAt))
        .whenComplete((result, error) -> {
          if (error != null) {
            internal(playerId, error);
            return;
          }
          // A switch over the result status with no default, so each of the seven listed statuses
          // picks its own message key.
          String key = switch (result.status()) {
            case SUCCESS -> "listing.created";
            case EMPTY_HAND -> "listing.empty-hand";
            case ITEM_CHANGED -> "listing.item-changed";
            case UNSUPPORTED_PRICE -> "listing.unsupported-price";
            case NOT_AVAILABLE -> "errors.unavailable";
            case NOT_OWNER -> "listing.not-owner";
            case AMBIGUOUS -> "listing.ambiguous";
          };
          // A result without a listing id, such as an empty hand, shows "-" in the message.
          send(playerId, key, Map.of(
              "price", price.toString(),
              "id", result.listingId() == null ? "-" : result.listingId().toString()));
        });
  }

  /**
   * claimPending sends its own per-item messages, so this callback only has to report an
   * exception.
   */
  private void handleClaim(Player player) {
    UUID playerId = player.getUniqueId();
    scheduler.async(() -> claimPending(playerId)).whenComplete((ignored, error) -> {
      if (error != null) internal(playerId, error);
    });
  }

  /**
   * Returns Void so it can serve as the async task's value. Deliveries are claimed before payouts,
   * one service call per item. Earlier successes stand when a later item fails. For example, with
   * three deliveries where the second reports INVENTORY_FULL, the player sees one success and one
   * inventory-full message, the third is not tried, and the payouts are still attempted.
   */
  private Void claimPending(UUID playerId) {
    List<Delivery> deliveries = store.findPendingDeliveries(playerId, CLAIM_BATCH);
    List<Payout> payouts = store.findPendingPayouts(playerId, CLAIM_BATCH);
    // The none message is sent only when both lists are empty.
    if (deliveries.isEmpty() && payouts.isEmpty()) {
      send(playerId, "claim.none", Map.of());
      return null;
    }
    for (Delivery delivery : deliveries) {
      ClaimResult result = deliveryClaimService.claim(playerId, delivery.id());
      if (result.status() == ClaimStatus.SUCCESS) {
        send(playerId, "claim.item-success", Map.of());
      } else if (result.status() == ClaimStatus.INVENTORY_FULL) {
        send(playerId, "claim.inventory-full", Map.of());
        // Stops the delivery loop, since the next items would go to the same full inventory.
        break;
      } else if (result.status() == ClaimStatus.AMBIGUOUS) {
        send(playerId, "claim.ambiguous", Map.of("id", delivery.id().toString()));
        break;
      } else if (result.status() == ClaimStatus.NOT_AVAILABLE) {
        break;
      }
    }
    // This loop runs even when the delivery loop stopped early.
    for (Payout payout : payouts) {
      ClaimResult result = payoutClaimService.claim(playerId, payout.id());
      if (result.status() == ClaimStatus.SUCCESS) {
        send(playerId, "claim.payout-success", Map.of("amount", payout.amount().toString()));
      } else if (result.status() == ClaimStatus.EXTERNAL_FAILURE) {
        send(playerId, "claim.external-failure", Map.of());
      } else if (result.status() == ClaimStatus.AMBIGUOUS) {
        send(playerId, "claim.ambiguous", Map.of("id", payout.id().toString()));
        break;
      } else if (result.status() == ClaimStatus.NOT_AVAILABLE) {
        break;
      }
    }
    return null;
  }

  /**
   * Joins every word after "search" into one query; with no words the saved search becomes null,
   * which clears it and shows "-". The browse view then reopens with the new query.
   */
  private void handleSearch(Player player, String[] args) {
    String search = MarketCommandParser.search(args, 1);
    preferences.setSearch(player.getUniqueId(), search);
    locales.send(player, "commands.search-set", Map.of("query", search == null ? "-" : search));
    gui.openBrowse(player, query(player));
  }

  /**
   * Needs exactly one word: "clear" (parsed to null) removes the filter, and any other word must
   * be a name Bukkit's Material.matchMaterial recognises.
   */
  private void handleFilter(Player player, String[] args) {
    if (args.length != 2) {
      locales.send(player, "errors.invalid-material");
      return;
    }
    String material;
    try {
      material = MarketCommandParser.material(args[1]);
      // An unknown name is thrown as IllegalArgumentException so it shares the parser's catch
      // block and error message.
      if (material != null && Material.matchMaterial(material) == null) {
        throw new IllegalArgumentException("unknown material");
      }
    } catch (IllegalArgumentException exception) {
      locales.send(player, "errors.invalid-material");
      return;
    }
    preferences.setMaterial(player.getUniqueId(), material);
    locales.send(player, "commands.filter-set", Map.of("material", material == null ? "-" : material));
    gui.openBrowse(player, query(player));
  }

  private void handleSort(Player player, String[] args) {
    if (args.length != 2) {
      locales.send(player, "errors.invalid-sort");
      return;
    }
    MarketSort sort;
    try {
      sort = MarketCommandParser.sort(args[1]);
    } catch (IllegalArgumentException exception) {
      locales.send(player, "errors.invalid-sort");
      return;
    }
    preferences.setSort(player.getUniqueId(), sort);
    // The confirmation shows the enum constant in lower case, so PRICE_ASC is shown as price_asc.
    locales.send(player, "commands.sort-set", Map.of("sort", sort.name().toLowerCase(Locale.ROOT)));
    gui.openBrowse(player, query(player));
  }

  /**
   * Cancels a listing given by UUID; any status outside the four handled ones is shown as an
   * internal error.
   */
  private void handleCancel(Player player, String[] args) {
    if (args.length != 2) {
      locales.send(player, "errors.invalid-uuid");
      return;
    }
    UUID listingId;
    try {
      listingId = MarketCommandParser.uuid(args[1]);
    } catch (IllegalArgumentException exception) {
      locales.send(player, "errors.invalid-uuid");
      return;
    }
    UUID playerId = player.getUniqueId();
    scheduler.async(() -> listingService.cancelListing(playerId, listingId)).whenComplete((result, error) -> {
      if (error != null) {
        internal(playerId, error);
        return;
      }
      String key = switch (result.status()) {
        case SUCCESS -> "listing.cancelled";
        case NOT_AVAILABLE -> "errors.unavailable";
        case NOT_OWNER -> "listing.not-owner";
        case AMBIGUOUS -> "listing.ambiguous";
        default -> "errors.internal";
      };
      send(playerId, key, Map.of("id", listingId.toString()));
    });
  }

  /**
   * Usage is "admin tx <uuid>", "admin recover" or "admin resolve <type> <uuid> <resolution>". The
   * resolve form therefore needs exactly five words, with the UUID at index 3. Each action returns
   * true right after scheduling, and the reply arrives later through the callback.
   */
  private boolean handleAdmin(CommandSender sender, String[] args) {
    if (!sender.hasPermission("market.admin")) {
      locales.send(sender, "errors.no-permission");
      return true;
    }
    if (args.length < 2) {
      locales.send(sender, "admin.help");
      return true;
    }
    String action = args[1].toLowerCase(Locale.ROOT);
    if (action.equals("tx")) {
      if (args.length != 3) {
        locales.send(sender, "errors.invalid-uuid");
        return true;
      }
      UUID txId;
      try {
        txId = MarketCommandParser.uuid(args[2]);
      } catch (IllegalArgumentException ex) {
        locales.send(sender, "errors.invalid-uuid");
        return true;
      }
      // The transaction, delivery, payout and up to 50 audit events are all read in one worker
      // task and packed into a TxInspection, so the callback gets them together.
      scheduler.async(() -> new TxInspection(
              store.findTransaction(txId),
              store.findDeliveryForTransaction(txId),
              store.findPayoutForTransaction(txId),
              store.findAuditForTransaction(txId, 50)))
          .whenComplete((inspection, error) -> {
            if (error != null) {
              internal(sender, error);
              return;
            }
            sendInspection(sender, txId, inspection);
          });
      return true;
    }
    if (action.equals("recover")) {
      scheduler.async(recoveryService::recoverInterruptedOperations).whenComplete((report, error) -> {
        if (error != null) {
          internal(sender, error);
          return;
        }
        // The four ambiguous counts are summed into one figure; counts of 1, 0, 2 and 0 are
        // reported as 3.
        int ambiguous = report.ambiguousTransactions()
            + report.ambiguousDeliveries()
            + report.ambiguousPayouts()
            + report.ambiguousCreatingListings();
        send(sender, "admin.recovery", Map.of(
            "released", Integer.toString(report.releasedReservations()),
            "finalized", Integer.toString(report.finalizedTransactions()),
            "ambiguous", Integer.toString(ambiguous)));
      });
      return true;
    }
    if (!action.equals("resolve")) {
      locales.send(sender, "admin.help");
      return true;
    }
    if (args.length != 5) {
      locales.send(sender, "admin.help");
      return true;
    }
    // The UUID is parsed before the type and resolution words, so a bad UUID is reported as
    // invalid-uuid even when the other words are also wrong.
    UUID id;
    try {
      id = MarketCommandParser.uuid(args[3]);
    } catch (IllegalArgumentException ex) {
      locales.send(sender, "errors.invalid-uuid");
      return true;
    }
    String type = args[2].toLowerCase(Locale.ROOT);
    String resolution = args[4].toLowerCase(Locale.ROOT);
    // The console has no UUID, so its actions pass a null actor to the reconciliation service.
    UUID actorId = sender instanceof Player player ? player.getUniqueId() : null;
    // Type and resolution words are checked inside the worker task, and an unknown word throws
    // IllegalArgumentException there. "tx" is accepted as short for transaction, and delivery and
    // payout take the same completed/retry values.
    scheduler.async(() -> switch (type) {
          case "transaction", "tx" -> reconciliationService.resolveTransaction(
              id,
              switch (resolution) {
                case "withdrawn" -> TransactionResolution.WITHDRAWN;
                case "not_withdrawn" -> TransactionResolution.NOT_WITHDRAWN;
                default -> throw new IllegalArgumentException("invalid transaction resolution");
              },
              actorId);
          case "delivery" -> reconciliationService.resolveDelivery(
              id,
              switch (resolution) {
                case "completed" -> ExternalResolution.COMPLETED;
                case "retry" -> ExternalResolution.RETRY;
                default -> throw new IllegalArgumentException("invalid delivery resolution");
              },
              actorId);
          case "payout" -> reconciliationService.resolvePayout(
              id,
              switch (resolution) {
                case "completed" -> ExternalResolution.COMPLETED;
                case "retry" -> ExternalResolution.RETRY;
                default -> throw new IllegalArgumentException("invalid payout resolution");
              },
              actorId);
          case "listing" -> reconciliationService.resolveListing(
              id,
              switch (resolution) {
                case "escrowed" -> ListingResolution.ESCROWED;
                case "not_escrowed" -> ListingResolution.NOT_ESCROWED;
                default -> throw new IllegalArgumentException("invalid listing resolution");
              },
              actorId);
          default -> throw new IllegalArgumentException("invalid reconciliation type");
        }).whenComplete((applied, error) -> {
      if (error != null) {
        // Task exceptions may arrive wrapped in CompletionException, so the cause is taken first;
        // a bad word then shows admin help, and only other failures count as internal errors.
        Throwable cause = unwrap(error);
        if (cause instanceof IllegalArgumentException) {
          send(sender, "admin.help", Map.of());
        } else {
          internal(sender, cause);
        }
        return;
      }
      // A false result from the reconciliation service is reported with the admin.ambiguous-only
      // message.
      send(sender, applied ? "admin.reconciled" : "admin.ambiguous-only", Map.of());
    });
    return true;
  }

  /**
   * With no transaction record, nothing else is printed, even if delivery or audit rows exist.
   * Otherwise the header and transaction line come first, then any delivery and payout, then each
   * audit event in the order the store returned them, with a null actor shown as "-".
   */
  private void sendInspection(CommandSender sender, UUID txId, TxInspection inspection) {
  if (inspection.transaction().isEmpty()) {
    send(sender, "admin.tx-not-found", Map.of());
    return;
  }
  MarketTransaction tx = inspection.transaction().get();
  send(sender, "admin.tx-header", Map.of("id", txId.toString()));
  send(sender, "admin.tx-line", Map.of(
      "state", tx.state().name(),
      "listing", tx.listingId().toString(),
      "buyer", tx.buyerId().toString(),
      "seller", tx.sellerId().toString(),
      "amount", tx.amount().toString()));
  inspection.delivery().ifPresent(delivery -> send(sender, "admin.delivery-line", Map.of(
      "id", delivery.id().toString(),
      "state", delivery.state().name(),
      "recipient", delivery.recipientId().toString())));
  inspection.payout().ifPresent(payout -> send(sender, "admin.payout-line", Map.of(
      "id", payout.id().toString(),
      "state", payout.state().name(),
      "recipient", payout.recipientId().toString(),
      "amount", payout.amount().toString())));
  for (AuditEvent event : inspection.audit()) {
    send(sender, "admin.audit-line", Map.of(
        "time", event.occurredAt().toString(),
        "actor", event.actorId() == null ? "-" : event.actorId().toString(),
        "event", event.eventType(),
        "detail", event.detail()));
  }
}

  /**
   * Reads the preferences anew on every call, so a search, filter or sort change applies to the
   * next view opened; the configured page size goes through MarketUiLayout.pageSize first.
   */
  private MarketQuery query(Player player) {
    return preferences.query(player.getUniqueId(), MarketUiLayout.pageSize(settings.pageSize()));
  }

  /**
   * Runs the message on the player's entity scheduler so it is sent from the thread that owns that
   * player; the lambda returns null because the scheduler takes a value-returning function.
   */
  private void send(UUID playerId, String key, Map<String, String> placeholders) {
    scheduler.entity(playerId, player -> {
      locales.send(player, key, placeholders);
      return null;
    });
  }

  /**
   * Players are routed by UUID through the entity scheduler; the console and other senders go
   * through the global scheduler.
   */
  private void send(CommandSender sender, String key, Map<String, String> placeholders) {
    if (sender instanceof Player player) {
      send(player.getUniqueId(), key, placeholders);
    } else {
      scheduler.global(() -> {
        locales.send(sender, key, placeholders);
        return null;
      });
    }
  }

  /**
   * The full cause goes only to the server log at severe level; the player sees just the generic
   * internal-error message.
   */
  private void internal(UUID playerId, Throwable error) {
    plugin.getLogger().severe("Market operation failed: " + unwrap(error));
    send(playerId, "errors.internal", Map.of());
  }

  private void internal(CommandSender sender, Throwable error) {
    plugin.getLogger().severe("Market admin operation failed: " + unwrap(error));
    send(sender, "errors.internal", Map.of());
  }

  /**
   * Removes a single CompletionException layer, and only when it has a cause.
   */
  private static Throwable unwrap(Throwable error) {
    return error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    // "admin" and the words after it are offered only to holders of market.admin. The aliases
    // "open" and "order" are never suggested.
    if (args.length == 1) {
      return complete(args[0], sender.hasPermission("market.admin")
          ? List.of("browse", "sell", "mine", "claim", "search", "filter", "sort", "cancel", "admin", "help")
          : List.of("browse", "sell", "mine", "claim", "search", "filter", "sort", "cancel", "help"));
    }
    // Stops all later admin completions for senders without market.admin, matching the first-word
    // list.
    if (args[0].equalsIgnoreCase("admin") && !sender.hasPermission("market.admin")) return List.of();
    if (args.length == 2 && args[0].equalsIgnoreCase("sort")) {
      return complete(args[1], List.of("newest", "oldest", "price_asc", "price_desc"));
    }
    if (args.length == 2 && args[0].equalsIgnoreCase("filter")) {
      return complete(args[1], List.of("clear"));
    }
    if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
      return complete(args[1], List.of("tx", "resolve", "recover"));
    }
    if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("resolve")) {
      return complete(args[2], List.of("transaction", "delivery", "payout", "listing"));
    }
    // The fourth word is the UUID and gets no suggestions; the fifth word's choices depend on the
    // type given as the third word.
    if (args.length == 5 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("resolve")) {
      return switch (args[2].toLowerCase(Locale.ROOT)) {
        case "transaction", "tx" -> complete(args[4], List.of("withdrawn", "not_withdrawn"));
        case "delivery", "payout" -> complete(args[4], List.of("completed", "retry"));
        case "listing" -> complete(args[4], List.of("escrowed", "not_escrowed"));
        default -> List.of();
      };
    }
    return List.of();
  }

  /**
   * The prefix is lower-cased, and since every option is lower case the match ignores case; "PR"
   * keeps price_asc and price_desc, and an empty prefix keeps every option.
   */
  private static List<String> complete(String prefix, List<String> options) {
    String lower = prefix.toLowerCase(Locale.ROOT);
    return options.stream().filter(value -> value.startsWith(lower)).toList();
  }

  /**
   * Carries the four lookups made for one transaction from the worker task to the callback that
   * prints them.
   */
  private record TxInspection(
      Optional<MarketTransaction> transaction,
      Optional<Delivery> delivery,
      Optional<Payout> payout,
      List<AuditEvent> audit) {}
}
