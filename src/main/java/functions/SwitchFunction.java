/*
 * A raw Function whose op, fixed at construction, picks one cast-and-convert step, so one class
 * serves as many different mapping functions, such as building a TrieNode from a Character or
 * taking a Field's name.
 */
package functions;

import com.calrito.laddervpn.core.pac.TrieNode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.codec.language.bm.Rule;
import org.apache.commons.lang3.concurrent.UncheckedFuture;
import org.apache.commons.lang3.tuple.Pair;

public final class SwitchFunction implements Function {
    public final int op;
    public SwitchFunction(int op) {this.op= op;}
    @Override
    public final Object apply(Object input) {
        // An input of the wrong type for the chosen op throws ClassCastException.
        switch (this.op) {
            case 0: return TrieNode.createNode((Character)input);
            case 1: return ((Rule.Phoneme) input).getPhonemeText();
            case 3: return ((Field) input).getName();
            case 4: return Objects.toString(input);
            // Wraps the Future with commons-lang UncheckedFuture.
            case 5: return UncheckedFuture.on((Future)input);
            case 6: return ((Pair)input).getValue();
            case 7: return (String) ((Pair) input).getKey();
            // Ops 9 and 10 can be chained: first a class's declared methods, then a stream over
            // that array.
            case 9: return ((Class<?>) input).getDeclaredMethods();
            case 10: return Stream.of((Method[]) input);
            case 11: return String.valueOf((Class<?>) input);
            case 12: return ((Method) input).toString();
            case 13: return ((StringBuilder) input).toString();
            // Ops 2 and 8, every op above 13, and any negative op treat input as a StringJoiner.
            default: return ((StringJoiner) input).toString();
        }
    }
}
