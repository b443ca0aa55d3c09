/*
 * Collects every LifecycleNode registered with the router and sorts them ascending by Priority
 * order.
 */
package cn.talrolor.container;

import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.container.comparator.ObjectOrderComparator;

import com.sankuai.waimai.router.Router;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * LifecycleNode 加载器.
 *
 */
public class NodeLoader {

  @SuppressWarnings("unchecked")
  public static List<LifecycleNode> loadNodes() {
    List<LifecycleNode> nodes = Router.getAllServices(LifecycleNode.class);
    // A null result becomes an empty list, so every dispatch then loops over nothing.
    if (nodes == null) {
      nodes = new ArrayList<>();
    }
    // Collections.sort is stable, so nodes with equal orders keep the router's order; DexNode and
    // DevToolsNode, both at 1, are an example.
    Collections.sort(nodes, new ObjectOrderComparator());
    return nodes;
  }
}
