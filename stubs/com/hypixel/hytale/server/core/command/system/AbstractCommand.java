// Stand-in for the game server's API: a command with its arguments, subcommands and usage variants,
// and how a typed line is matched against them.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public abstract class AbstractCommand {
    private final String name;
    private final List<RequiredArg<?>> args = new ArrayList<>();
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    private final List<AbstractCommand> usageVariants = new ArrayList<>();

    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    public String getName() { return name; }

    /** Lets every player run the command; the stand-in keeps no other command permissions. */
    protected void requireNoPermission() {}

    protected <T> RequiredArg<T> withRequiredArg(String argName, String argDescription, Function<String, T> type) {
        RequiredArg<T> arg = new RequiredArg<>(argName, type);
        args.add(arg);
        return arg;
    }

    protected void addSubCommand(AbstractCommand command) { subCommands.put(command.name.toLowerCase(), command); }

    protected void addUsageVariant(AbstractCommand command) { usageVariants.add(command); }

    /** A subcommand named by the first word, else the form whose arguments take all the words, else the usage. */
    void dispatch(CommandContext ctx, String path, List<String> words) {
        if (!words.isEmpty()) {
            AbstractCommand sub = subCommands.get(words.get(0).toLowerCase());
            if (sub != null) {
                sub.dispatch(ctx, path + " " + sub.name, words.subList(1, words.size()));
                return;
            }
        }
        for (AbstractCommand variant : usageVariants) {
            if (variant.args.size() == words.size()) { variant.run(ctx, words); return; }
        }
        if (args.size() == words.size()) { run(ctx, words); return; }
        ctx.sendMessage(Message.raw("Usage: " + usage(path)));
    }

    private void run(CommandContext ctx, List<String> words) {
        for (int i = 0; i < args.size(); i++) ctx.values.put(args.get(i), args.get(i).parse(words.get(i)));
        invoke(ctx);
    }

    private String usage(String path) {
        StringBuilder forms = new StringBuilder(path);
        for (RequiredArg<?> arg : args) forms.append(" <").append(arg.getName()).append('>');
        for (AbstractCommand variant : usageVariants) forms.append(" | ").append(variant.usage(path));
        for (AbstractCommand sub : subCommands.values()) forms.append(" | ").append(path).append(' ').append(sub.name);
        return forms.toString();
    }

    protected abstract void invoke(CommandContext ctx);
}
