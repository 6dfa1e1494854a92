// Stand-in for the ACF command framework (relocated): the base class of annotated command classes.
package com.valtazo.stocks.acf;

/**
 * A command class: its class-level and method-level annotations describe the roots and
 * subcommands that {@link BukkitCommandManager#registerCommand(BaseCommand)} registers.
 */
public abstract class BaseCommand {
}
