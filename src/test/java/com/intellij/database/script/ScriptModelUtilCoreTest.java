/*
 * Exercises the `ScriptModelUtilCore` helpers against a small in-memory syntax tree. `Node`
 * objects built by `node()` hold their own text and an offset relative to their parent, and
 * `TREE_API` exposes them to `SyntaxTraverser`. The `Param` and `External` records supply just the
 * model items the helpers read. The tests cover parameter substitution in statement text, range
 * conditions and range filtering shifted by a part offset, the whole-file condition, and text
 * snippets. They also cover parameter ids cached per holder or document, and the JS-file and
 * host-language checks, which open a real project and set system properties.
 */
package com.intellij.database.script;

import static com.intellij.database.script.ScriptModelUtilCore.*;
import static org.junit.jupiter.api.Assertions.*;

import com.intellij.database.script.ScriptModel.*;
import com.intellij.database.settings.*;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.project.*;
import com.intellij.openapi.util.*;
import com.intellij.openapi.vfs.*;
import com.intellij.psi.*;
import com.intellij.psi.tree.*;
import com.intellij.sql.psi.IsExternal;
import com.intellij.testFramework.*;
import com.intellij.util.containers.JBIterable;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptModelUtilCoreTest {
  /**
   * `EXTERNAL` is the only type implementing `IsExternal`, which is what marks a fragment as lying
   * outside the statement language.
   */
  static IElementType FILE = new IFileElementType("f"), STATEMENT = new IElementType("s"), BLANK = new IElementType("w"),
    SEPARATOR = new IElementType(";"), TOKEN = new IElementType("t"), BATCH = new IElementType("b"), EXTERNAL = new ExternalType();
  static class ExternalType extends IElementType implements IsExternal { ExternalType() { super("e"); } }

  /**
   * `offset` is relative to the parent's start; `start()` adds offsets up the parent chain, so the
   * root starts at 0.
   */
  static class Node {
    IElementType type; String text; Node[] children; Node parent; int offset;
    int start() { return parent == null ? 0 : parent.start() + offset; }
  }
  static Node node(IElementType type, String text, Node... children) {
    var node = new Node();
    node.type = type; node.text = text; node.children = children;
    // Each child's offset is the parent's text length before that child is appended. For example,
    // a file with children "aaaa", "bbbb" and "cccc" gives offsets 0, 4 and 8 and a text length of
    // 12. A parent's own text therefore comes before its children.
    for (Node child : children) { child.parent = node; child.offset = node.text.length(); node.text += child.text; }
    return node;
  }
  static SyntaxTraverser.Api<Node> TREE_API = new SyntaxTraverser.Api<>() {
    public IElementType typeOf(Node node) { return node.type; }
    public TextRange rangeOf(Node node) { return range(node.start(), node.start() + node.text.length()); }
    public CharSequence textOf(Node node) { return node.text; }
    public Node parent(Node node) { return node.parent; }
    public Iterable<Node> children(Node node) { return List.of(node.children); }
  };

  /**
   * Neutral values, so each record defines only what its test reads.
   */
  interface ModelDefaults extends ModelIt<Object> {
    default long rangeOffset() { return 0; }
    default String text() { return ""; }
    default IElementType type() { return null; }
    default Object object() { return null; }
  }
  record Param(String name, TextRange range, long rangeOffset) implements ModelDefaults, ParamIt<Object> {}
  record External(TextRange range) implements ModelDefaults, ExternalIt<Object> {}

  static TextRange range(int start, int end) { return new TextRange(start, end); }
  static List<Object> list(Iterable<?> items) { var result = new ArrayList<Object>(); items.forEach(result::add); return result; }
  static List<Object> walk(SyntaxTraverser<Node> tree) { return list(tree.preOrderDfsTraversal()); }

  @Test
  void statementTextSubstitutesParameters() {
    // The ranges below are shifted by the offset of 10 passed to `statementText`. For example,
    // 12–14 maps to 2–4, which is ":a", and 18–21 maps to 8–11, which is "{x}". In the result, a
    // becomes 1, b stays as written because it isn't stored, the external turns into a single
    // space, and c becomes 'z'. The "d" range overlapping a leaves no trace.
    String text = "f(:a,:b,{x},:c)";
    var params = JBIterable.of(new Param("a", range(12, 14), 0), new Param("d", range(12, 13), 0),
        new Param("b", range(15, 17), 0), new Param("c", range(22, 24), 0));
    PStorage storage = Map.of("a", 1, "c", "'z'")::get;
    assertEquals("f(1,:b, ,'z')", statementText(storage, params, JBIterable.of(new External(range(18, 21))), text, 10));
    // With no parameters or externals, the very same String instance comes back.
    assertSame(text, statementText(storage, JBIterable.empty(), JBIterable.empty(), text, 10));
  }

  @Test
  void rangeConditionsAndPartOffset() {
    assertTrue(CONTAINS_RANGE(range(2, 3)).value(range(0, 5)));
    assertTrue(IN_RANGE(range(0, 5)).value(range(2, 5)));
    assertTrue(AT_OFFSET2(3).value(new External(range(2, 4))));
    // The selection option depends on the range class: 1 for strict, 2 for a plain `TextRange`, 3
    // for smart.
    assertEquals(1, getSelectionOption(new StrictRange(0, 1)));
    assertEquals(3, getSelectionOption(new SmartRange(0, 1)));
    assertEquals(2, getSelectionOption(range(0, 1)));
    Node first = node(TOKEN, "aaaa"), second = node(TOKEN, "bbbb"), third = node(TOKEN, "cccc");
    Node file = node(FILE, "", first, second, third);
    var tree = new SyntaxTraverser<>(TREE_API, file);
    // Any mode will do; `getSplitScriptMode` reads the first part's user data, and returns null
    // when the script has no parts.
    var mode = DatabaseSettings.SplitScriptMode.values()[0];
    tree.putUserData(SPLIT_SCRIPT_MODE, mode);
    assertEquals(mode, getSplitScriptMode(() -> List.of(tree)));
    assertNull(getSplitScriptMode(List::<SyntaxTraverser<Node>>of));
    assertEquals(0, getPartOffset(tree));
    // With `PART_OFFSET` at 100, the tokens span 100–104, 104–108 and 108–112. A range starting
    // before 100 yields nothing even though it overlaps the first token. A range touching 104,
    // even an empty one, includes both neighbouring tokens. `LIMIT_TO_RANGE` over 106–108 stops
    // before the third token, which starts at 108. A `ChosenRange` over 104–112 yields only the
    // nodes lying inside it, without the file.
    tree.putUserData(PART_OFFSET, 100L);
    assertEquals(List.of(), walk(inRange(tree, range(50, 105))));
    assertEquals(List.of(file, first, second), walk(inRange(tree, range(104, 106))));
    assertEquals(List.of(file, first, second), walk(inRange(tree, range(104, 104))));
    assertEquals(List.of(file, second), walk(ScriptModelUtilCore.<Node>LIMIT_TO_RANGE(range(106, 108)).fun(tree)));
    assertEquals(List.of(second, third), walk(inRange(tree, new ChosenRange(104, 112))));
  }

  static Condition<Node> ofType(IElementType type) { return it -> it.type == type; }
  /**
   * The traverser has a null root; the node to test is passed straight to the condition, with
   * blanks, separators, statements and batches recognised by their types.
   */
  static boolean wholeFile(TextRange range, Node node) {
    return wholeFileCondition(new SyntaxTraverser<>(TREE_API, null), range, ofType(BLANK), ofType(SEPARATOR),
        ofType(STATEMENT), ofType(BATCH)).value(node);
  }

  @Test
  void wholeFileAndRelativeSnippet() {
    Node bare = node(FILE, "", node(STATEMENT, "go")), afterJunk = node(FILE, "", node(TOKEN, "junk"), node(STATEMENT, "go"));
    // Blank, external (not entered), separator and batch before the statement.
    Node afterSkipped = node(FILE, "", node(BLANK, " "), node(EXTERNAL, "", node(TOKEN, "$x")), node(SEPARATOR, ";"),
        node(BATCH, "", node(STATEMENT, "go")));
    // The expected results: a statement on its own is never the whole file, a file holding only
    // blanks isn't either, and a file with text but no children is. A file holding just a
    // statement fails for every range kind. After blank, external, separator and batch, the file
    // counts only for caret and strict ranges. After an unrecognised token, a plain range counts.
    TextRange any = range(0, 1), caret = new PositionRange(0, 0), strict = new StrictRange(0, 1);
    assertFalse(wholeFile(any, bare.children[0]));
    assertFalse(wholeFile(any, node(FILE, "", node(BLANK, "  "))));
    assertTrue(wholeFile(any, node(FILE, "x")));
    assertTrue(wholeFile(any, node(FILE, " ".repeat(300))));
    assertFalse(wholeFile(caret, bare));
    assertFalse(wholeFile(strict, bare));
    assertFalse(wholeFile(any, bare));
    assertFalse(wholeFile(any, afterSkipped));
    assertTrue(wholeFile(caret, afterSkipped));
    assertTrue(wholeFile(strict, afterSkipped));
    assertTrue(wholeFile(any, afterJunk));

    // A neighbour's text is cut to 15 characters, with "..." on the cut side; short neighbours
    // stay whole, and a node without a parent gives an empty snippet.
    Node longText = node(STATEMENT, "", node(TOKEN, "a".repeat(40)), node(TOKEN, "mid"), node(TOKEN, "b".repeat(50)));
    Node shortText = node(STATEMENT, "", node(TOKEN, "aa"), node(TOKEN, "mid"), node(TOKEN, "bb"));
    assertEquals(List.of("..." + "a".repeat(15), "mid", "b".repeat(15) + "..."),
        list(getRelativeSnippet(longText.children[1], TREE_API)));
    assertEquals(List.of("aa", "mid", "bb"), list(getRelativeSnippet(shortText.children[1], TREE_API)));
    assertEquals(List.of(), list(getRelativeSnippet(longText, TREE_API)));
  }

  /**
   * Builds a parameter named "p" over the given range and offset, and returns the id cached for it
   * on the holder.
   */
  static String paramId(int start, int end, int offset, UserDataHolder holder) {
    return ParamHelper.getAndCacheParameterId(new Param("p", range(start, end), offset), holder);
  }

  @Test
  void parameterIdsAreCachedPerRange() {
    // Ids count up per holder. Range 0–3 with offset 10 matches 10–13 with offset 0, so the key is
    // the shifted range. A fresh holder starts again at "#1".
    var holder = new UserDataHolderBase();
    assertEquals("#1", paramId(0, 3, 10, holder));
    assertEquals("#2", paramId(5, 6, 0, holder));
    assertEquals("#1", paramId(10, 13, 0, holder));
    assertEquals("#1", paramId(5, 6, 0, new UserDataHolderBase()));
    var document = getScriptDocument(new LightVirtualFile("a.sql", null, "select ?"));
    assertEquals("#1", paramId(7, 8, 0, document));
    // Inserting "xx" moves the cached range from 7–8 to 9–10, so 9–10 keeps "#1" and the old
    // position gets "#2". Once the marker at 9–10 is made greedy to the right, the lookup stops
    // reusing it and issues "#3".
    document.replaceString(0, 0, "xx");
    assertEquals("#1", paramId(9, 10, 0, document));
    assertEquals("#2", paramId(7, 8, 0, document));
    ((DocumentEx)document).processRangeMarkersOverlappingWith(9, 10, it -> { it.setGreedyToRight(true); return true; });
    assertEquals("#3", paramId(9, 10, 0, document));
  }

  static PsiFile psiFile(Project project, VirtualFile file) {
    // A PsiFile that reports itself as its containing file, a single-root view provider over the
    // given file, and the given project.
    return new PsiFile() {
      public PsiFile getContainingFile() { return this; }
      public FileViewProvider getViewProvider() { return new SingleRootFileViewProvider(file); }
      public Project getProject() { return project; }
    };
  }

  /**
   * An injected-file window named "w" whose delegate is a fresh host file "h" in the same
   * language.
   */
  static class FileWindow extends LightVirtualFile implements VirtualFileWindow {
    FileWindow(Language language) { super("w", language, ""); }
    public VirtualFile getDelegate() { return new LightVirtualFile("h", getLanguage(), ""); }
  }

  @Test
  void hostLanguageAndJSFiles(@TempDir Path dir) throws Exception {
    // `getJSLanguage` gives the Mongo JS language until a language with the id "MongoJSExt"
    // exists; after that it returns that one.
    assertSame(MongoJSLanguage.INSTANCE, getJSLanguage());
    Language javaScript = new Language("JavaScript") {}, mongoExt = new Language("MongoJSExt") {};
    assertSame(mongoExt, getJSLanguage());

    var light = new LightVirtualFile("l", null, "");
    // The first window's language is what `getHostLanguage` reports; the second call leaves it
    // unchanged.
    updateOriginVirtualFile(psiFile(null, light), new FileWindow(javaScript));
    updateOriginVirtualFile(psiFile(null, light), new FileWindow(mongoExt));
    assertSame(javaScript, getHostLanguage(light));
    // A read-only file gives no document, and neither does a file longer than the size limit set
    // through the system property.
    assertNull(getScriptDocument(new ReadOnlyLightVirtualFile("r", null, "")));
    System.setProperty(SingleRootFileViewProvider.MAX_SIZE_PROPERTY, "3");
    assertNull(getScriptDocument(new LightVirtualFile("b", null, "abcd")));
    System.clearProperty(SingleRootFileViewProvider.MAX_SIZE_PROPERTY);

    var project = ProjectManager.INSTANCE.openProject(dir);
    var queries = Files.createDirectories(QueryFileSettings.getInstance(project).getQueriesDirectory());
    var fileSystem = LocalFileSystem.getInstance();
    var jsFile = fileSystem.findFileByNioFile(Files.createFile(queries.resolve("a.js")));
    var sqlFile = fileSystem.findFileByNioFile(Files.createFile(queries.resolve("b.sql")));
    // A file in the queries directory has no recorded host language. `isJSFile` is false until the
    // eviction flag is on, and the flag doesn't make a .sql file count.
    assertNull(getHostLanguage(jsFile));
    assertFalse(isJSFile(null));
    assertFalse(isJSFile(project, null));
    assertFalse(isJSFile(project, jsFile));
    assertFalse(isJSAttachedToDataSource(project, jsFile));
    System.setProperty("database.consoles.eviction", "true");
    assertTrue(isJSFile(psiFile(project, jsFile)));
    assertFalse(isJSFile(project, sqlFile));
    System.clearProperty("database.consoles.eviction");
    ProjectManager.INSTANCE.closeProject(project);
  }
}
