/*
 * Tests that FlowFinder matches flows to API routes by flow name. Each test mocks a RamlHandler
 * whose API exposes resources or webhooks, and a locator whose find returns one flow whatever
 * identifier it is given. It then builds a FlowFinder with the config name "config" and reads
 * getRawRestFlowMap. The names follow a convention: an action, then a path whose backslashes
 * become slashes in the map key, or a webhook form that carries the name, action, optional media
 * type and config name. A name whose action is not routable must leave the map empty.
 */
package org.mule.module.apikit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.mule.apikit.model.Action;
import org.mule.apikit.model.ActionType;
import org.mule.apikit.model.ApiSpecification;
import org.mule.apikit.model.MimeType;
import org.mule.apikit.model.Resource;
import org.mule.module.apikit.api.RamlHandler;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.exception.ErrorTypeRepository;
import org.mule.runtime.core.api.construct.Flow;

public class FlowFinderTestCase {

  @Test
  public void queryFlowIsRecognizedByConvention() {
    RamlHandler ramlHandler = mock(RamlHandler.class);
    ApiSpecification api = mock(ApiSpecification.class);
    Resource resource = mock(Resource.class);
    Action action = mock(Action.class);
    Flow flow = mock(Flow.class);
    ConfigurationComponentLocator locator = mock(ConfigurationComponentLocator.class);

    // getWebhooks is not stubbed in this test, so the Mockito default, an empty map, means only
    // the resource path is exercised.
    when(ramlHandler.getApi()).thenReturn(api);
    when(api.getVersion()).thenReturn("v1");
    when(api.getResources()).thenReturn(Collections.singletonMap("/items", resource));
    // The version returned by getVersion is what the finder passes in, so the stub must use "v1"
    // or the resolved URI would be null.
    when(resource.getResolvedUri("v1")).thenReturn("/items");
    when(resource.getResources()).thenReturn(Collections.emptyMap());
    when(resource.getActions()).thenReturn(Collections.singletonMap(ActionType.QUERY, action));
    // Both getActions and the lowercase getAction("query") are stubbed, so the action is found
    // whichever lookup the finder uses.
    when(resource.getAction("query")).thenReturn(action);
    when(action.getType()).thenReturn(ActionType.QUERY);
    when(action.hasBody()).thenReturn(false);
    // Backslashes in a flow name stand for slashes in the path, so "query:\\items" is expected
    // under the key "query:/items".
    when(flow.getName()).thenReturn("query:\\items");
    doReturn(Collections.singletonList(flow)).when(locator).find(any(ComponentIdentifier.class));

    // The flow map is built in the constructor, so every stub must be in place before this call.
    FlowFinder flowFinder = new FlowFinder(
        ramlHandler,
        "config",
        locator,
        Collections.emptyList(),
        mock(ErrorTypeRepository.class));

    assertSame(flow, flowFinder.getRawRestFlowMap().get("query:/items"));
  }

  @Test
  public void nonRoutableMethodFlowIsIgnored() {
    RamlHandler ramlHandler = mock(RamlHandler.class);
    ApiSpecification api = mock(ApiSpecification.class);
    Flow flow = mock(Flow.class);
    ConfigurationComponentLocator locator = mock(ConfigurationComponentLocator.class);

    when(ramlHandler.getApi()).thenReturn(api);
    when(api.getVersion()).thenReturn("v1");
    when(api.getResources()).thenReturn(Collections.emptyMap());
    // "foobar" names no action type, so the flow is dropped rather than added under
    // "foobar:/items".
    when(flow.getName()).thenReturn("foobar:\\items");
    doReturn(Collections.singletonList(flow)).when(locator).find(any(ComponentIdentifier.class));

    FlowFinder flowFinder = new FlowFinder(
        ramlHandler,
        "config",
        locator,
        Collections.emptyList(),
        mock(ErrorTypeRepository.class));

    assertTrue("flow with a non-routable method must be skipped", flowFinder.getRawRestFlowMap().isEmpty());
  }

  @Test
  public void webhookFlowWithMimeTypeIsRecognized() {
    RamlHandler ramlHandler = mock(RamlHandler.class);
    ApiSpecification api = mock(ApiSpecification.class);
    Resource webhookResource = mock(Resource.class);
    Action action = mock(Action.class);
    MimeType mimeType = mock(MimeType.class);
    Flow flow = mock(Flow.class);
    ConfigurationComponentLocator locator = mock(ConfigurationComponentLocator.class);

    when(ramlHandler.getApi()).thenReturn(api);
    when(api.getVersion()).thenReturn("v1");
    // No resources are defined, so the flow can only be matched through the webhook map.
    when(api.getResources()).thenReturn(Collections.emptyMap());

    // Set up webhook with JSON mimeType
    Map<String, Resource> webhooks = new HashMap<>();
    webhooks.put("orderCreated", webhookResource);
    when(api.getWebhooks()).thenReturn(webhooks);
    when(webhookResource.getActions()).thenReturn(Collections.singletonMap(ActionType.POST, action));
    when(webhookResource.getAction("post")).thenReturn(action);
    when(action.getType()).thenReturn(ActionType.POST);
    when(action.hasBody()).thenReturn(true);
    Map<String, MimeType> body = Collections.singletonMap("application/json", mimeType);
    when(action.getBody()).thenReturn(body);

    // The webhook name is split into parts: webhook name "orderCreated", action "post", media type
    // "application\\json" (its backslash becomes a slash), and the config name "config", which
    // matches the name given to the constructor.
    when(flow.getName()).thenReturn("webhook:orderCreated:post:application\\json:config");
    doReturn(Collections.singletonList(flow)).when(locator).find(any(ComponentIdentifier.class));

    FlowFinder flowFinder = new FlowFinder(
        ramlHandler,
        "config",
        locator,
        Collections.emptyList(),
        mock(ErrorTypeRepository.class));

    // The key is reordered to action first: "post:orderCreated:application/json".
    assertNotNull("webhook flow with mimeType should be in flow map",
        flowFinder.getRawRestFlowMap().get("post:orderCreated:application/json"));
    assertSame(flow, flowFinder.getRawRestFlowMap().get("post:orderCreated:application/json"));
  }

  @Test
  public void webhookFlowWithoutMimeTypeIsRecognized() {
    RamlHandler ramlHandler = mock(RamlHandler.class);
    ApiSpecification api = mock(ApiSpecification.class);
    Resource webhookResource = mock(Resource.class);
    Action action = mock(Action.class);
    Flow flow = mock(Flow.class);
    ConfigurationComponentLocator locator = mock(ConfigurationComponentLocator.class);

    when(ramlHandler.getApi()).thenReturn(api);
    when(api.getVersion()).thenReturn("v1");
    when(api.getResources()).thenReturn(Collections.emptyMap());

    // Set up webhook without mimeType
    Map<String, Resource> webhooks = new HashMap<>();
    webhooks.put("paymentReceived", webhookResource);
    when(api.getWebhooks()).thenReturn(webhooks);
    when(webhookResource.getActions()).thenReturn(Collections.singletonMap(ActionType.POST, action));
    when(webhookResource.getAction("post")).thenReturn(action);
    when(action.getType()).thenReturn(ActionType.POST);
    // Without a body there is no media type, so the flow name goes straight from the action to the
    // config name.
    when(action.hasBody()).thenReturn(false);

    when(flow.getName()).thenReturn("webhook:paymentReceived:post:config");
    doReturn(Collections.singletonList(flow)).when(locator).find(any(ComponentIdentifier.class));

    FlowFinder flowFinder = new FlowFinder(
        ramlHandler,
        "config",
        locator,
        Collections.emptyList(),
        mock(ErrorTypeRepository.class));

    // With no media type the key has only two parts, "post:paymentReceived".
    assertNotNull("webhook flow without mimeType should be in flow map",
        flowFinder.getRawRestFlowMap().get("post:paymentReceived"));
    assertSame(flow, flowFinder.getRawRestFlowMap().get("post:paymentReceived"));
  }
}
