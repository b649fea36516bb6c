/*
 * Static helpers for the script model. They narrow syntax traversers to text ranges inside split
 * script parts, put parameter values into statement text, cut short context snippets, tell which
 * files are database JavaScript consoles, and decide whether a file root counts as a whole-file
 * script. Each traverser keeps its part's start as user data under PART_OFFSET, and inRange
 * subtracts it before matching ranges. statementText walks parameters and externals through
 * ModificationIterator and copies the text between them. ParamHelper gives out "#n" ids per
 * parameter range, cached on a user data holder.
 */
package com.intellij.database.script;

import com.intellij.database.console.ConsolesMigrationManagerKt;
import com.intellij.database.settings.DatabaseSettings;
import com.intellij.database.vfs.DbConsoleRootTypeCore;
import com.intellij.database.vfs.DbVFSUtils;
import com.intellij.ide.scratch.ScratchFileService;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.sql.psi.IsExternal;
import com.intellij.sql.script.Script;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.testFramework.ReadOnlyLightVirtualFile;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.JBIterable;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class ScriptModelUtilCore {

  /**
   * Start of a split part within the whole script, as a long; getPartOffset reads it and treats a
   * missing value as 0.
   */
  public static final Key<Long> PART_OFFSET = Key.create("PART_OFFSET");
  public static final Key<Integer> PART_INDEX = Key.create("PART_INDEX");
  public static final Key<Integer> PART_ERRORS = Key.create("PART_ERRORS");
  /**
   * Read only from the first traverser of a script by getSplitScriptMode.
   */
  public static final Key<DatabaseSettings.SplitScriptMode> SPLIT_SCRIPT_MODE = Key.create("SPLIT_SCRIPT_MODE");

  /**
   * Turns a model item's range into absolute coordinates by adding its range offset, which is cast
   * to int first.
   */
  public static final Function<ScriptModel.ModelIt<?>, TextRange> TO_RANGE = o -> o.range().shiftRight((int)o.rangeOffset());
  public static final Function<ScriptModel.ModelIt<?>, String> TO_TEXT      = ScriptModel.ModelIt::text;
  public static final Function<ScriptModel.ModelIt<?>, IElementType> TO_TYPE    = ScriptModel.ModelIt::type;

  public static final Function<ScriptModel.ModelIt<?>, Object> TO_OBJECT = ScriptModel.ModelIt::object;
  public static final Function<ScriptModel.ParamIt<?>, String> TO_NAME  = ScriptModel.ParamIt::name;

  public static final Function<ScriptModel.StatementIt<?>, String> TO_QUERY = ScriptModel.StatementIt::query;

  protected ScriptModelUtilCore() {
  }

  @NotNull
  public static Condition<TextRange> INTERSECTS_RANGE(final TextRange range) {
    // Overlap test in which a range touching the end of r still counts. For example r=[5,10) and
    // range=[10,15) give s=e=10=r's end, so true; r=[10,15) and range=[5,10) give s=e=10, which is
    // not r's end, so false. An empty range such as [7,7) matches r=[5,10) but not r=[12,15),
    // where s=12 > e=7.
    return r -> {
      int s = Math.max(r.getStartOffset(), range.getStartOffset());
      int e = Math.min(r.getEndOffset(), range.getEndOffset());
      if (s == e) return s == r.getEndOffset() || range.getLength() == 0;
      return s < e;
    };
  }

  @NotNull
  public static Condition<TextRange> CONTAINS_RANGE(final TextRange range) {
    return r -> r.equals(range) || r.contains(range);
  }

  @NotNull
  public static Condition<TextRange> IN_RANGE(final TextRange range) {
    // True when the tested range lies inside the given range.
    return range::contains;
  }

  @NotNull
  public static Condition<ScriptModel.ModelIt<?>> AT_OFFSET2(final int offset) {
    // Checks the item's unshifted range, so the offset must be in the item's own coordinates, not
    // shifted by rangeOffset.
    return o -> o.range().contains(offset);
  }
  @NotNull
  public static <V> Function<SyntaxTraverser<V>, SyntaxTraverser<V>> LIMIT_TO_RANGE(final TextRange range) {
    // Wraps inRange as a function so it can be chained onto traversers.
    return new Function.Mono<SyntaxTraverser<V>>() {
      @Override
      public SyntaxTraverser<V> fun(SyntaxTraverser<V> vs) {
        return inRange(vs, range);
      }
    };
  }


  /**
   * Only the first traverser is consulted. Both an empty script and a NoSuchElementException from
   * the iterator give null.
   */
  @Nullable
  public static <V> DatabaseSettings.SplitScriptMode getSplitScriptMode(@NotNull Script<V> script) {
    try {
      Iterator<SyntaxTraverser<V>> iterator = script.getScript().iterator();
      if (!iterator.hasNext()) return null;
      SyntaxTraverser<V> st = iterator.next();
      return st.getUserData(SPLIT_SCRIPT_MODE);
    }
    catch (NoSuchElementException e) {
      return null;
    }
  }

  @NotNull
  public static <V> SyntaxTraverser<V> inRange(@NotNull SyntaxTraverser<V> s, @NotNull TextRange range) {
    // The range is absolute, while the traverser's nodes are relative to the part start. Example:
    // with part offset 100, the range [120,130) becomes [20,30).
    int partOffset = getPartOffsetAsInt(s);
    // A range that starts before this part gives a traverser whose expand-and-filter condition
    // rejects every node, even if the range reaches into the part.
    if (range.getStartOffset() < partOffset) {
      return s.expandAndFilter(Conditions.alwaysFalse());
    }
    TextRange adjusted = range.shiftRight(-partOffset);
    // Walks only nodes that intersect the range. A ChosenRange also filters the result down to
    // nodes fully inside it.
    SyntaxTraverser<V> ranged = s.onRange(Conditions.compose(s.api.TO_RANGE, INTERSECTS_RANGE(adjusted)));
    return range instanceof ScriptModel.ChosenRange ? ranged.filter(Conditions.compose(s.api.TO_RANGE, IN_RANGE(adjusted))) : ranged;
  }

  public static int getPartOffsetAsInt(SyntaxTraverser<?> s) {
    // Narrows the long offset by a plain cast, so values above Integer.MAX_VALUE wrap.
    return (int)getPartOffset(s);
  }

  public static long getPartOffset(SyntaxTraverser<?> s) {
    Long o = s.getUserData(PART_OFFSET);
    return o == null ? 0 : o;
  }

  /**
   * Parameters matching paramCondition are dropped from the list, so their text stays as written.
   * The statement's start offset turns item ranges into indexes into the statement text.
   */
  public static <V> String statementText(final ScriptModel.StatementIt<V> st, final ScriptModel.PStorage storage, final Condition<? super ScriptModel.ParamIt<V>> paramCondition) {
    final JBIterable<? extends ScriptModel.ParamIt<V>> params = st.parameters().filter(Conditions.not(paramCondition));
    final JBIterable<? extends ScriptModel.ExternalIt<V>> externals = st.externals();
    return statementText(storage, params, externals, st.text(), st.range().getStartOffset());
  }

  /**
   * Rebuilds text by copying from curIndex up to each item and then writing its replacement.
   * Example: for "select :a from t" at offset 0, :a at [7,9) and a stored value 5, the result is
   * "select 5 from t". A parameter with no stored value is copied as written, and each external
   * becomes one space. If there are no items, text is returned without building anything.
   */
  @NotNull
  public static String statementText(@NotNull ScriptModel.PStorage storage,
                                      @NotNull final JBIterable<? extends ScriptModel.ParamIt<?>> params,
                                      @NotNull final JBIterable<? extends ScriptModel.ExternalIt<?>> externals,
                                      @NotNull String text,
                                      int offset) {
    int curIndex = 0;
    StringBuilder sb = null;
    for (Iterator<? extends ScriptModel.ModelIt<?>> modificationIterator = new ModificationIterator(params.iterator(), externals.iterator()); modificationIterator.hasNext(); ) {
      if (sb == null) {
        sb = new StringBuilder();
      }
      final ScriptModel.ModelIt<?> it = modificationIterator.next();
      if (it instanceof ScriptModel.ParamIt) {
        TextRange r = it.range();
        // An item starting before the end of the last one handled overlaps it and is skipped.
        if (curIndex > r.getStartOffset() - offset) continue;
        Object v = storage.getValue(((ScriptModel.ParamIt)it).name());
        if (v == null) {
          sb.append(text, curIndex, r.getEndOffset() - offset);
        }
        else {
          sb.append(text, curIndex, r.getStartOffset() - offset);
          sb.append(v);
        }
        curIndex = r.getEndOffset() - offset;
      }
      else if (it instanceof ScriptModel.ExternalIt) {
        TextRange r = it.range();
        if (curIndex > r.getStartOffset() - offset) continue;
        sb.append(text, curIndex, r.getStartOffset() - offset);
        sb.append(" ");
        curIndex = r.getEndOffset() - offset;
      }
    }
    // Appends the tail after the last item.
    return sb == null ? text : sb.append(text, curIndex, text.length()).toString();
  }

  /**
   * Acts only on PSI elements whose file sits in a LightVirtualFile with no original yet. An
   * original already set is never replaced.
   */
  public static <V> void updateOriginVirtualFile(V current, @NotNull VirtualFile virtualFile) {
    if (!(current instanceof PsiElement)) return;
    PsiFile file = ((PsiElement)current).getContainingFile();
    VirtualFile currentVirtualFile = file.getViewProvider().getVirtualFile();
    if (currentVirtualFile instanceof LightVirtualFile && ((LightVirtualFile)currentVirtualFile).getOriginalFile() == null) {
      VirtualFile origin = VirtualFileUtil.originalFileOrSelf(virtualFile);
      ((LightVirtualFile)currentVirtualFile).setOriginalFile(origin);
    }
  }

  @NotNull
  public static <V> Iterable<String> getRelativeSnippet(V current, SyntaxTraverser.Api<V> api) {
    // A root node has no parent to quote from, so it gives no parts.
    V parent = api.parent(current);
    if (parent == null) return JBIterable.empty();
    TextRange pr = api.rangeOf(parent);
    TextRange cr = api.rangeOf(current);
    // Returns prefix, element text and suffix, each side cut to about 15 characters around the
    // element, with "..." where text was left out.
    int delta = 15;
    int elementStart = cr.getStartOffset() - pr.getStartOffset();
    int elementEnd = cr.getEndOffset() - pr.getStartOffset();
    int s = Math.max(elementStart - delta, 0);
    int e = Math.min(elementEnd + delta, pr.getLength());
    // If fewer than 15 characters would be hidden, the whole side is kept. Example: in a parent of
    // length 100, an element at [20,30) gives s=5, so the prefix starts at 0. An element at
    // [40,50) gives snippetStart 25 and snippetEnd 65, so both sides get "...".
    int snippetStart = s < delta ? 0 : s;
    int snippetEnd = pr.getLength() - e < delta ? pr.getLength() : e;
    CharSequence t = api.textOf(parent);
    return JBIterable.of(
      (snippetStart > 0 ? "..." : "") + t.subSequence(snippetStart, elementStart),
      t.subSequence(elementStart, elementEnd).toString(),
      t.subSequence(elementEnd, snippetEnd) + (snippetEnd < pr.getLength() ? "..." : "")
    );
  }

  @Contract("null -> false")
  public static boolean isJSFile(@Nullable PsiFile file) {
    return file != null && isJSFile(file.getProject(),file.getViewProvider().getVirtualFile());
  }

  @Contract("_,null -> false")
  public static boolean isJSFile(@NotNull Project project, @Nullable VirtualFile file) {
    if (file == null) return false;
    // With the migration flag on, only ".js" files qualify, and then only if attached to Mongo,
    // stored in a query folder, or under the database console scratch root. Without the flag, only
    // the Mongo check applies.
    if (ConsolesMigrationManagerKt.isConsoleMigrationFlagEnabled()) {
      if (!"js".equals(file.getExtension())) {
        return false;
      }
      return DbVFSUtils.getInstance().isJSAttachedToMongo(project, file) ||
             //JS in query console
             DbVFSUtils.getInstance().isStoredInQueryFolder(file, project) ||
             ScratchFileService.findRootType(file) instanceof DbConsoleRootTypeCore;
    }
    else {
      return DbVFSUtils.isMongo(project, file);
    }
  }

  @Contract("null, null -> false")
  public static boolean isJSAttachedToDataSource(@Nullable Project project, @Nullable VirtualFile file) {
    // Either argument being null gives false before any lookup.
    if (file == null || project == null) return false;
    return DbVFSUtils.getInstance().isJSAttachedToMongo(project, file);
  }

  @Nullable
  public static Language getHostLanguage(VirtualFile vFile) {
    // Unwraps a light file to its original, then an injected window to its delegate. If neither
    // step changed the file, it has no host and null is returned.
    VirtualFile virtualFile = vFile;
    if (virtualFile instanceof LightVirtualFile) virtualFile = ((LightVirtualFile)virtualFile).getOriginalFile();
    if (virtualFile instanceof VirtualFileWindow) virtualFile = ((VirtualFileWindow)virtualFile).getDelegate();

    return Comparing.equal(virtualFile, vFile) ? null : LanguageUtil.getFileLanguage(virtualFile);
  }

  public static int getSelectionOption(TextRange range) {
    // Maps StrictRange to 1, SmartRange to 3 and any other range to 2. Subclass checks come before
    // the default.
    return range instanceof ScriptModel.StrictRange ? 1 :
           range instanceof ScriptModel.SmartRange  ? 3 : 2;
  }

  /**
   * Per-holder store of parameter ids keyed by range. When the holder is a Document, it also
   * listens to it so stale keys get pruned.
   */
  public static final class ParamHelper implements DocumentListener {
    private final static Key<ParamHelper> PARAM_NAMES = Key.create("PARAM_NAMES");

    /**
     * Source of the "#n" numbers.
     */
    private final AtomicInteger counter = new AtomicInteger();
    private final ConcurrentMap<Segment, String> map = new ConcurrentHashMap<>();

    private ParamHelper() {
    }

    @Override
    public void beforeDocumentChange(@NotNull DocumentEvent e) {
      // Pruning waits until 100 entries are cached. It then drops each key whose marker is no
      // longer valid.
      if (map.size() < 100) return;
      for (Iterator<Segment> it = map.keySet().iterator(); it.hasNext(); ) {
        if (((RangeMarker)it.next()).isValid()) continue;
        it.remove();
      }
    }

    @NotNull
    public static String getAndCacheParameterId(@NotNull ScriptModel.ParamIt<?> it, @NotNull UserDataHolder userDataHolder) {
      ParamHelper names;
      // One helper per holder, even for concurrent first callers.
      synchronized (PARAM_NAMES) {
        names = PARAM_NAMES.get(userDataHolder);
        if (names == null) {
          PARAM_NAMES.set(userDataHolder, names = new ParamHelper());
          if (userDataHolder instanceof Document) {
            ((Document)userDataHolder).addDocumentListener(names);
          }
        }
      }
      // Absolute range of the parameter, built the same way as TO_RANGE.
      TextRange r = it.range().shiftRight((int)it.rangeOffset());
      // In a DocumentEx the key is a range marker, so an id stays with its parameter while text is
      // edited. Otherwise the key is the plain range, matched by offsets.
      Segment o = userDataHolder instanceof DocumentEx ? findMarker((DocumentEx)userDataHolder, r) :  r;
      String name = names.map.get(o);
      // cacheOrGet keeps the first value stored, so concurrent callers get the same id. The
      // counter still advances for a losing caller, so ids are unique but can skip numbers.
      return name == null ? ConcurrencyUtil.cacheOrGet(names.map, o, "#" + names.counter.incrementAndGet()) : name;
    }

    /**
     * Reuses an existing marker covering exactly this range and not greedy to the right. If none
     * is found or the one found is invalid, a new marker is created.
     */
    private static RangeMarker findMarker(DocumentEx doc, TextRange range) {
      Ref<RangeMarker> found = Ref.create();
      doc.processRangeMarkersOverlappingWith(range.getStartOffset(), range.getEndOffset(), rangeMarker -> {
        // Returning true goes on to the next overlapping marker, and returning false stops the
        // scan.
        if (!range.equalsToRange(rangeMarker.getStartOffset(), rangeMarker.getEndOffset())) return true;
        if (rangeMarker.isGreedyToRight()) return true;
        found.set(rangeMarker);
        return false;
      });
      RangeMarker marker = found.get();
      if (marker != null && marker.isValid()) return marker;
      return doc.createRangeMarker(range);
    }
  }

  // Merges parameters and externals into a single sequence ordered by start offset
  private static class ModificationIterator implements Iterator<ScriptModel.ModelIt<?>> {
    private final Iterator<? extends ScriptModel.ParamIt<?>> paramIt;
    private final Iterator<? extends ScriptModel.ExternalIt<?>> externalIt;
    /**
     * Head item taken from one input but not yet returned, because the other input's head started
     * earlier.
     */
    private ScriptModel.ModelIt<?> saved;

    ModificationIterator(@NotNull final Iterator<? extends ScriptModel.ParamIt<?>> paramIt,
                         @NotNull final Iterator<? extends ScriptModel.ExternalIt<?>> externalIt) {
      this.paramIt = paramIt;
      this.externalIt = externalIt;
    }

    @Override
    public boolean hasNext() {
      return saved != null || paramIt.hasNext() || externalIt.hasNext();
    }

    @Override
    public ScriptModel.ModelIt<?> next() {
      // Each side uses the held-back item if it is of that kind, or else pulls its next element.
      // Clearing saved afterwards means one item at most is carried over.
      ScriptModel.ParamIt<?> nextParam = saved instanceof ScriptModel.ParamIt ? (ScriptModel.ParamIt<?>)saved : paramIt.hasNext() ? paramIt.next() : null;
      ScriptModel.ModelIt<?> nextExternal = saved instanceof ScriptModel.ExternalIt ? saved : externalIt.hasNext() ? externalIt.next() : null;
      saved = null;
      if (nextParam == null && nextExternal == null) throw new NoSuchElementException();
      if (nextParam == null) return nextExternal;
      if (nextExternal == null) return nextParam;
      // The earlier start wins, and on a tie the external comes first. The other head is held back
      // for the next call. The output is ordered only if both inputs are.
      if (nextParam.range().getStartOffset() < nextExternal.range().getStartOffset()) {
        saved = nextExternal;
        return nextParam;
      }
      saved = nextParam;
      return nextExternal;
    }
  }

  @NotNull
  public static <V> Condition<V> wholeFileCondition(final SyntaxTraverser<V> originalTraverser,
                                                    final TextRange scriptRange,
                                                    final Condition<? super V> wsOrComment,
                                                    final Condition<? super V> isStatementSeparator,
                                                    final Condition<? super V> isStatement,
                                                    final Condition<? super V> isBatch) {
    // Accepts only file-type nodes. It looks for the first statement below the root in pre-order,
    // disregarding batch nodes and not descending into externals.
    return v -> {
      SyntaxTraverser<V> s = originalTraverser.forceDisregard(isBatch);
      if (!(originalTraverser.api.typeOf(v) instanceof IFileElementType)) return false;
      final Condition<? super V> isExternal = e -> s.api.typeOf(e) instanceof IsExternal;
      JBIterable<V> it = s.withRoot(v).reset().expand(Conditions.not(isExternal)).preOrderDfsTraversal().skip(1);
      V st = it.filter(isStatement).first();
      // With no statement, a file counts if it is longer than 256 characters or has any
      // non-whitespace text.
      if (st == null) {
        return s.api.rangeOf(v).getLength() > 256 || !StringUtil.isEmptyOrSpaces(s.api.textOf(v));
      }
      // For a position or empty range, it is enough that the traversal finds at least two nodes
      // below the root.
      if (scriptRange instanceof ScriptModel.PositionRange || scriptRange.getLength() <= 0) {
        return originalTraverser.withRoot(v).preOrderDfsTraversal().skip(1).take(2).size() > 1;
      }
      else if (scriptRange instanceof ScriptModel.StrictRange) {
        // Under a strict range, the file counts unless it spans exactly its first statement.
        return !Comparing.equal(s.api.rangeOf(v), s.api.rangeOf(st));
      }
      else {
        // Otherwise the first statement must start after offset 0, with some node before it that
        // is not whitespace, a comment, a separator or an external.
        return s.api.rangeOf(st).getStartOffset() > 0 && it.takeWhile(Conditions.notEqualTo(st)).filter(
          o -> !wsOrComment.value(o) && !isStatementSeparator.value(o) && !isExternal.value(o)).isNotEmpty();
      }
    };
  }

  @Nullable
  public static Document getScriptDocument(final VirtualFile virtualFile) {
    // Read-only light files and files too large for code insight get no document. Otherwise the
    // lookup runs inside a read action.
    return virtualFile instanceof ReadOnlyLightVirtualFile || SingleRootFileViewProvider.isTooLargeForIntelligence(virtualFile) ? null :
           ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
  }

  public static @Nullable Language getJSLanguage() {
    Language lang;
    // Tries the registered language IDs in a fixed order and falls back to
    // MongoJSLanguage.INSTANCE, so the result is never null.
    lang = Language.findLanguageByID("MongoJSExt");
    if (lang != null) return lang;
    lang = Language.findLanguageByID("ECMAScript 6");
    if (lang != null) return lang;
    lang = Language.findLanguageByID("JavaScript");
    if (lang != null) return lang;
    return MongoJSLanguage.INSTANCE;
  }
}
