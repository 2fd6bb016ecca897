/*
 * Unit tests for how EventTracerHolder forwards calls to the EventTracer it holds. Current-span
 * calls always reach the tracer. Root-span calls reach it only when the tracer's type declares
 * addRootSpanAttribute or setRootSpanName, and otherwise do nothing. Each test sets a Mockito
 * tracer into the holder's private field by reflection and then has the holder resolve the root
 * span methods, in that order. The failure tests expect runtime exceptions and errors to come out
 * as the same instance, and checked exceptions to come out wrapped in IllegalStateException with
 * the original as cause.
 */
package org.mule.module.apikit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.tracer.api.EventTracer;

/**
 * Tests for {@link EventTracerHolder}.
 */
public class EventTracerHolderTestCase {

  /**
   * Tracer type that declares the two root span methods, so the holder
   * can resolve them on a mock of it.
   */
  private interface RootSpanCapableTracer extends EventTracer<CoreEvent> {

    /**
     * The parameter types here must match the ones the holder looks up, or a mock of this
     * interface would count as unsupported.
     */
    void addRootSpanAttribute(Event event, String key, String value);

    void setRootSpanName(Event event, String name);
  }

  /**
   * An {@code Error} subclass used to check that errors thrown by the tracer
   * propagate unchanged.
   */
  private static final class TestOnlyError extends Error {}

  /**
   * A new holder is built before each test, so a tracer or resolved method from one test never
   * carries over into the next.
   */
  private EventTracerHolder holder;
  /**
   * A bare mock that is only passed through; the tests check that the tracer receives this same
   * instance.
   */
  private CoreEvent event;

  @Before
  public void setUp() {
    event = mock(CoreEvent.class);
    holder = new EventTracerHolder();
  }

  /** Injects {@code tracer} into the holder's private {@code eventTracer} field. */
  private void injectTracer(EventTracer<CoreEvent> tracer) throws Exception {
    // The field name is looked up as a string, so renaming the field in EventTracerHolder breaks
    // every test here with NoSuchFieldException.
    Field f = EventTracerHolder.class.getDeclaredField("eventTracer");
    f.setAccessible(true);
    f.set(holder, tracer);
    // Resolution runs only after the field is set, so it inspects the injected mock and not a null
    // tracer.
    holder.resolveRootSpanMethods();
  }

  // ── Happy paths ─────────────────────────────────────────────────────────

  @Test
  public void addRootSpanAttributeDelegatesToTracerWhenSupported() throws Exception {
    RootSpanCapableTracer tracer = mock(RootSpanCapableTracer.class);
    injectTracer(tracer);

    holder.addRootSpanAttribute(event, "http.route", "/orders/{orderId}");

    verify(tracer).addRootSpanAttribute(event, "http.route", "/orders/{orderId}");
  }

  @Test
  public void addCurrentSpanAttributeDelegatesToTracer() throws Exception {
    // A mock of the plain EventTracer has the current-span methods but neither root span method.
    EventTracer<CoreEvent> tracer = mock(EventTracer.class);
    injectTracer(tracer);

    holder.addCurrentSpanAttribute(event, "apikit.route", "/orders/{orderId}");

    verify(tracer).addCurrentSpanAttribute(event, "apikit.route", "/orders/{orderId}");
  }

  @Test
  public void setCurrentSpanNameDelegatesToTracer() throws Exception {
    EventTracer<CoreEvent> tracer = mock(EventTracer.class);
    injectTracer(tracer);

    holder.setCurrentSpanName(event, "apikit:router GET /orders/{orderId}");

    verify(tracer).setCurrentSpanName(event, "apikit:router GET /orders/{orderId}");
  }

  // ── Support detection ───────────────────────────────────────────────────

  @Test
  public void supportsRootSpanAttributeIsTrueWhenTracerDeclaresMethod() throws Exception {
    injectTracer(mock(RootSpanCapableTracer.class));
    assertTrue(holder.supportsAddRootSpanAttribute());
  }

  @Test
  public void supportsRootSpanAttributeIsFalseWhenTracerLacksMethod() throws Exception {
    // The plain interface lacks addRootSpanAttribute, so resolution finds nothing and support must
    // report false.
    injectTracer(mock(EventTracer.class));
    assertFalse(holder.supportsAddRootSpanAttribute());
  }

  @Test
  public void supportsSetRootSpanNameIsTrueWhenTracerDeclaresMethod() throws Exception {
    injectTracer(mock(RootSpanCapableTracer.class));
    assertTrue(holder.supportsSetRootSpanName());
  }

  @Test
  public void supportsSetRootSpanNameIsFalseWhenTracerLacksMethod() throws Exception {
    injectTracer(mock(EventTracer.class));
    assertFalse(holder.supportsSetRootSpanName());
  }

  // ── addRootSpanAttribute: unsupported, RuntimeException, Error, checked ─

  /**
   * A tracer without the root span method makes the call a no-op.
   */
  @Test
  public void addRootSpanAttributeIsNoOpWhenUnsupported() throws Exception {
    // No verify follows because this tracer type has no root span method to verify against;
    // passing means no exception was thrown.
    injectTracer(mock(EventTracer.class));

    // Should not throw.
    holder.addRootSpanAttribute(event, "http.route", "/orders/{orderId}");
  }

  @Test
  public void addRootSpanAttributePropagatesRuntimeExceptionFromTracer() throws Exception {
    RootSpanCapableTracer tracer = mock(RootSpanCapableTracer.class);
    injectTracer(tracer);
    IllegalArgumentException boom = new IllegalArgumentException("boom");
    doThrow(boom).when(tracer).addRootSpanAttribute(event, "http.route", "/orders/{orderId}");

    IllegalArgumentException thrown =
      assertThrows(IllegalArgumentException.class,
                   () -> holder.addRootSpanAttribute(event, "http.route", "/orders/{orderId}"));
    // assertSame rather than assertEquals, because the holder must rethrow the tracer's own
    // instance, not a copy or a wrapper.
    assertSame(boom, thrown);
  }

  @Test
  public void addRootSpanAttributePropagatesErrorFromTracer() throws Exception {
    RootSpanCapableTracer tracer = mock(RootSpanCapableTracer.class);
    injectTracer(tracer);
    // An Error takes a separate path from an exception, so this test checks that Errors are not
    // caught or wrapped either.
    TestOnlyError boom = new TestOnlyError();
    doThrow(boom).when(tracer).addRootSpanAttribute(event, "http.route", "/orders/{orderId}");

    TestOnlyError thrown =
      assertThrows(TestOnlyError.class,
                   () -> holder.addRootSpanAttribute(event, "http.route", "/orders/{orderId}"));
    assertSame(boom, thrown);
  }

  @Test
  public void addRootSpanAttributeWrapsCheckedExceptionFromTracer() throws Exception {
    RootSpanCapableTracer tracer = mock(RootSpanCapableTracer.class);
    injectTracer(tracer);
    IOException checked = new IOException("checked");
    // doThrow would reject an IOException because the stubbed method declares no checked
    // exceptions, so doAnswer throws it past that check.
    doAnswer(invocation -> {throw checked;})
      .when(tracer).addRootSpanAttribute(event, "http.route", "/orders/{orderId}");

    IllegalStateException thrown =
      assertThrows(IllegalStateException.class,
                   () -> holder.addRootSpanAttribute(event, "http.route", "/orders/{orderId}"));
    // The checked exception must come back as the cause, so callers can still reach the tracer's
    // original failure.
    assertSame(checked, thrown.getCause());
  }

  // ── Handle reuse ────────────────────────────────────────────────────────

  @Test
  public void resolvedHandleIsReusedAcrossCalls() throws Exception {
    RootSpanCapableTracer tracer = mock(RootSpanCapableTracer.class);
    injectTracer(tracer);
    // The support check runs before the two calls, so detection and delegation are tested against
    // the same resolved method.
    assertTrue(holder.supportsAddRootSpanAttribute());

    holder.addRootSpanAttribute(event, "http.route", "/orders/{orderId}");
    holder.addRootSpanAttribute(event, "http.route", "/orders/{orderId}");

    // Both calls must reach the tracer through the cached handle.
    verify(tracer, org.mockito.Mockito.times(2))
      .addRootSpanAttribute(event, "http.route", "/orders/{orderId}");
  }

  // ── setRootSpanName: mirror assertions ──────────────────────────────────

  @Test
  public void setRootSpanNameDelegatesToTracerWhenSupported() throws Exception {
    // The setRootSpanName tests repeat the addRootSpanAttribute cases, so both root span methods
    // follow the same rules for support and failures.
    RootSpanCapableTracer tracer = mock(RootSpanCapableTracer.class);
    injectTracer(tracer);

    holder.setRootSpanName(event, "GET /orders/{orderId}");

    verify(tracer).setRootSpanName(event, "GET /orders/{orderId}");
  }

  /**
   * A tracer without the root span method makes the call a no-op.
   */
  @Test
  public void setRootSpanNameIsNoOpWhenUnsupported() throws Exception {
    // The plain interface has no setRootSpanName, so the call must return quietly.
    injectTracer(mock(EventTracer.class));

    // Should not throw.
    holder.setRootSpanName(event, "GET /orders/{orderId}");
  }

  @Test
  public void setRootSpanNamePropagatesRuntimeExceptionFromTracer() throws Exception {
    RootSpanCapableTracer tracer = mock(RootSpanCapableTracer.class);
    injectTracer(tracer);
    IllegalArgumentException boom = new IllegalArgumentException("boom");
    doThrow(boom).when(tracer).setRootSpanName(event, "GET /orders/{orderId}");

    IllegalArgumentException thrown =
      assertThrows(IllegalArgumentException.class,
                   () -> holder.setRootSpanName(event, "GET /orders/{orderId}"));
    assertSame(boom, thrown);
  }

  @Test
  public void setRootSpanNamePropagatesErrorFromTracer() throws Exception {
    RootSpanCapableTracer tracer = mock(RootSpanCapableTracer.class);
    injectTracer(tracer);
    TestOnlyError boom = new TestOnlyError();
    doThrow(boom).when(tracer).setRootSpanName(event, "GET /orders/{orderId}");

    TestOnlyError thrown =
      assertThrows(TestOnlyError.class,
                   () -> holder.setRootSpanName(event, "GET /orders/{orderId}"));
    assertSame(boom, thrown);
  }

  @Test
  public void setRootSpanNameWrapsCheckedExceptionFromTracer() throws Exception {
    RootSpanCapableTracer tracer = mock(RootSpanCapableTracer.class);
    injectTracer(tracer);
    IOException checked = new IOException("checked");
    // doAnswer is used for the same reason as in the addRootSpanAttribute case: setRootSpanName
    // declares no checked exception.
    doAnswer(invocation -> {throw checked;})
      .when(tracer).setRootSpanName(event, "GET /orders/{orderId}");

    IllegalStateException thrown =
      assertThrows(IllegalStateException.class,
                   () -> holder.setRootSpanName(event, "GET /orders/{orderId}"));
    assertSame(checked, thrown.getCause());
  }
}
