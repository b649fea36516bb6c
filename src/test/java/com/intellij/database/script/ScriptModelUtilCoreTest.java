package com.intellij.database.script;

import static com.intellij.database.script.ScriptModelUtilCore.*;
import static org.junit.jupiter.api.Assertions.*;

import com.intellij.database.script.ScriptModel.*;
import com.intellij.database.settings.*;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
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
  static IElementType F = new IFileElementType("f"), S = new IElementType("s"), W = new IElementType("w"),
    SEP = new IElementType(";"), T = new IElementType("t"), B = new IElementType("b"), EXT = new Ext();
  static class Ext extends IElementType implements IsExternal { Ext() { super("e"); } }

  // A tree node: an inner node's text is its children's, o is its offset in the parent.
  static class N {
    IElementType t; String x; N[] k; N p; int o;
    N(IElementType t, String x, N... k) { this.t = t; this.x = x; this.k = k; for (N c : k) { c.p = this; c.o = this.x.length(); this.x += c.x; } }
    int s() { return p == null ? 0 : p.s() + o; }
  }
  static N n(IElementType t, String x, N... k) { return new N(t, x, k); }
  static SyntaxTraverser.Api<N> API = new SyntaxTraverser.Api<>() {
    public IElementType typeOf(N n) { return n.t; }
    public TextRange rangeOf(N n) { return r(n.s(), n.s() + n.x.length()); }
    public CharSequence textOf(N n) { return n.x; }
    public N parent(N n) { return n.p; }
    public Iterable<N> children(N n) { return List.of(n.k); }
  };

  interface D extends ModelIt<Object> {
    default long rangeOffset() { return 0; }
    default String text() { return ""; }
    default IElementType type() { return null; }
    default Object object() { return null; }
  }
  record P(String name, TextRange range, long rangeOffset) implements D, ParamIt<Object> {}
  record X(TextRange range) implements D, ExternalIt<Object> {}

  static TextRange r(int s, int e) { return new TextRange(s, e); }
  static List<Object> list(Iterable<?> it) { List<Object> l = new ArrayList<>(); it.forEach(l::add); return l; }
  static List<Object> walk(SyntaxTraverser<N> s) { return list(s.preOrderDfsTraversal()); }

  @Test
  void text() {
    String x = "f(:a,:b,{x},:c)";
    var ps = JBIterable.of(new P("a", r(12, 14), 0), new P("d", r(12, 13), 0), new P("b", r(15, 17), 0), new P("c", r(22, 24), 0));
    PStorage st = Map.of("a", 1, "c", "'z'")::get;
    assertEquals("f(1,:b, ,'z')", statementText(st, ps, JBIterable.of(new X(r(18, 21))), x, 10));
    assertSame(x, statementText(st, JBIterable.empty(), JBIterable.empty(), x, 10));
  }

  @Test
  void ranges() {
    assertTrue(CONTAINS_RANGE(r(2, 3)).value(r(0, 5)) && IN_RANGE(r(0, 5)).value(r(2, 5)) && AT_OFFSET2(3).value(new X(r(2, 4))));
    assertEquals(List.of(1, 3, 2), List.of(getSelectionOption(new StrictRange(0, 1)), getSelectionOption(new SmartRange(0, 1)), getSelectionOption(r(0, 1))));
    N a = n(T, "aaaa"), b = n(T, "bbbb"), c = n(T, "cccc"), f = n(F, "", a, b, c);
    var s = new SyntaxTraverser<>(API, f);
    var mode = DatabaseSettings.SplitScriptMode.values()[0];
    s.putUserData(SPLIT_SCRIPT_MODE, mode);
    assertEquals(mode, getSplitScriptMode(() -> List.of(s)));
    assertNull(getSplitScriptMode(List::<SyntaxTraverser<N>>of));
    assertEquals(0, getPartOffset(s));
    s.putUserData(PART_OFFSET, 100L);
    assertEquals(List.of(), walk(inRange(s, r(50, 105))));
    assertEquals(List.of(f, a, b), walk(inRange(s, r(104, 106))));
    assertEquals(List.of(f, a, b), walk(inRange(s, r(104, 104))));
    assertEquals(List.of(f, b), walk(ScriptModelUtilCore.<N>LIMIT_TO_RANGE(r(106, 108)).fun(s)));
    assertEquals(List.of(b, c), walk(inRange(s, new ChosenRange(104, 112))));
  }

  static Condition<N> is(IElementType t) { return o -> o.t == t; }
  static boolean whole(TextRange r, N v) { return wholeFileCondition(new SyntaxTraverser<>(API, null), r, is(W), is(SEP), is(S), is(B)).value(v); }

  @Test
  void wholeFileAndSnippet() {
    N t1 = n(F, "", n(S, "go")), t3 = n(F, "", n(T, "junk"), n(S, "go"));
    // Only a blank, an external (not entered), a separator and a batch precede the statement.
    N t2 = n(F, "", n(W, " "), n(EXT, "", n(T, "$x")), n(SEP, ";"), n(B, "", n(S, "go")));
    TextRange any = r(0, 1), pos = new PositionRange(0, 0), strict = new StrictRange(0, 1);
    assertFalse(whole(any, t1.k[0]) || whole(any, n(F, "", n(W, "  "))));
    assertTrue(whole(any, n(F, "x")) && whole(any, n(F, " ".repeat(300))));
    assertFalse(whole(pos, t1) || whole(strict, t1) || whole(any, t1) || whole(any, t2));
    assertTrue(whole(pos, t2) && whole(strict, t2) && whole(any, t3));

    N p = n(S, "", n(T, "a".repeat(40)), n(T, "mid"), n(T, "b".repeat(50))), q = n(S, "", n(T, "aa"), n(T, "mid"), n(T, "bb"));
    assertEquals(List.of("..." + "a".repeat(15), "mid", "b".repeat(15) + "..."), list(getRelativeSnippet(p.k[1], API)));
    assertEquals(List.of("aa", "mid", "bb"), list(getRelativeSnippet(q.k[1], API)));
    assertEquals(List.of(), list(getRelativeSnippet(p, API)));
  }

  static String id(int s, int e, int o, UserDataHolder h) { return ParamHelper.getAndCacheParameterId(new P("p", r(s, e), o), h); }

  @Test
  void parameterIds() {
    var h = new UserDataHolderBase();
    assertEquals(List.of("#1", "#2", "#1", "#1"), List.of(id(0, 3, 10, h), id(5, 6, 0, h), id(10, 13, 0, h), id(5, 6, 0, new UserDataHolderBase())));
    Document d = getScriptDocument(new LightVirtualFile("a.sql", null, "select ?"));
    assertEquals("#1", id(7, 8, 0, d));
    d.replaceString(0, 0, "xx");
    assertEquals(List.of("#1", "#2"), List.of(id(9, 10, 0, d), id(7, 8, 0, d)));
    ((DocumentEx)d).processRangeMarkersOverlappingWith(9, 10, m -> { m.setGreedyToRight(true); return true; });
    assertEquals("#3", id(9, 10, 0, d));
  }

  static PsiFile psi(Project p, VirtualFile f) {
    return new PsiFile() {
      public PsiFile getContainingFile() { return this; }
      public FileViewProvider getViewProvider() { return new SingleRootFileViewProvider(f); }
      public Project getProject() { return p; }
    };
  }

  static class Win extends LightVirtualFile implements VirtualFileWindow {
    Win(Language l) { super("w", l, ""); }
    public VirtualFile getDelegate() { return new LightVirtualFile("h", getLanguage(), ""); }
  }

  @Test
  void files(@TempDir Path dir) throws Exception {
    assertSame(MongoJSLanguage.INSTANCE, getJSLanguage());
    Language js = new Language("JavaScript") {}, ext = new Language("MongoJSExt") {};
    assertSame(ext, getJSLanguage());

    var light = new LightVirtualFile("l", null, "");
    updateOriginVirtualFile(psi(null, light), new Win(js));
    updateOriginVirtualFile(psi(null, light), new Win(ext));
    assertSame(js, getHostLanguage(light));
    assertNull(getScriptDocument(new ReadOnlyLightVirtualFile("r", null, "")));
    System.setProperty(SingleRootFileViewProvider.MAX_SIZE_PROPERTY, "3");
    assertNull(getScriptDocument(new LightVirtualFile("b", null, "abcd")));
    System.clearProperty(SingleRootFileViewProvider.MAX_SIZE_PROPERTY);

    var pr = ProjectManager.INSTANCE.openProject(dir);
    var q = Files.createDirectories(QueryFileSettings.getInstance(pr).getQueriesDirectory());
    var a = LocalFileSystem.getInstance().findFileByNioFile(Files.createFile(q.resolve("a.js")));
    var b = LocalFileSystem.getInstance().findFileByNioFile(Files.createFile(q.resolve("b.sql")));
    assertNull(getHostLanguage(a));
    assertFalse(isJSFile(null) || isJSFile(pr, null) || isJSFile(pr, a) || isJSAttachedToDataSource(pr, a));
    System.setProperty("database.consoles.eviction", "true");
    assertTrue(isJSFile(psi(pr, a)) && !isJSFile(pr, b));
    System.clearProperty("database.consoles.eviction");
    ProjectManager.INSTANCE.closeProject(pr);
  }
}
