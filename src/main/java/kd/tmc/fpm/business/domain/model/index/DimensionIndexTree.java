/*
 * Indexes data by combinations of dimension members. Each tree level stands for one dimension in
 * dimIdSort order, and each node's nextDimMemMap leads from a member id to the node for the next
 * dimension. Lookups reorder a bean's member ids into dimIdSort order and walk down from root, so
 * dimIdSort must be filled before any find. Leaves registered through addLeafNode are what the
 * no-argument clear empties. doBuildSumReference needs the top virtual nodes and their brother,
 * head, tail and next links to be built first.
 */
package kd.tmc.fpm.business.domain.model.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 维度索引树，新的成员数据存放结构
 * 其中维度索引树为树结构的数据存储，树的层为维度序号，每个节点为维度成员序号
 * 会把数据放在TreeNode的dataList当中，禁止访问叶子之外的非空数据！！！！
 *
 */
public class DimensionIndexTree  implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(DimensionIndexTree.class);

    /**
     * 维度索引树根
     */
    private TreeNode root;

    /**
     * 叶子头
     */
    private TreeNode leafHead;

    /**
     * 叶子尾
     */
    private TreeNode leafTail;

    /**
     * 叶子List,按照顺序进行存们，查询用来按照顺寻遍历，从头到尾，只存储真实的非聚合数据
     */
    private List<TreeNode> leafList;

    /**
     * 从左到右进行存储
     */
    private List<TreeNode> topVirtualNodes;

    /**
     * 维度Id排序，之后所有的数据都按照此顺序进行存储
     */
    private List<Long> dimIdSort;

    /**
     * Starts with a fresh empty root. The root stands for no member, and find never returns it.
     */
    public DimensionIndexTree() {
        this(new TreeNode());
    }


    public DimensionIndexTree(TreeNode root) {
        this.root = root;
        topVirtualNodes = new ArrayList<>(8);
        dimIdSort = new ArrayList<>(6);
        leafList = new ArrayList<>(8);
    }



    /**
     * 返回叶子节点
     * @param dimensionInfo
     * @return
     */
    public TreeNode find(DimensionInfoBean dimensionInfo) {
        // Only the Long entries of the member id list are kept. The remaining list is then matched
        // by position against getDimensionIdList.
        List<Long> memIdList = dimensionInfo.getMemberIdList().stream()
                .filter(o->o instanceof Long)
                .map(o->(Long)o)
                .collect(Collectors.toList());
        return find(dimensionInfo.getDimensionIdList(), memIdList);
    }

    public Map<DimensionInfoBean, TreeNode> find(List<DimensionInfoBean> dimensionInfo) {
        // The map is filled from a parallel stream, hence the concurrent map. Results are keyed by
        // the bean itself, so equal beans yield a single entry.
        Map<DimensionInfoBean, TreeNode> treeNodeMap = new ConcurrentHashMap<>(dimensionInfo.size());
        dimensionInfo.parallelStream().forEach(dimInfo->{
            TreeNode node =  find(dimInfo);
            if (node != null) {
                treeNodeMap.put(dimInfo,node);
            }
        });
        return treeNodeMap;
    }

    public void addLeafNode(TreeNode node){
        leafList.add(node);
    }

    public void clearTreeNodeData() {
        if(EmptyUtil.isEmpty(leafList)){
            return;
        }
        // Empties the data lists of registered leaves in place. The nodes and the tree shape stay,
        // and nodes never passed to addLeafNode are left untouched.
        leafList.stream().filter(node -> EmptyUtil.isNoEmpty(node.getDataList())).forEach(node -> node.getDataList().clear());
    }

    public void clearTreeNodeData(DimensionInfoBean dimensionInfoBean) {
        clearTreeNodeData(Collections.singleton(dimensionInfoBean));
    }

    public void clearTreeNodeData(Set<DimensionInfoBean> dimensionInfoBeans) {
        // Beans whose path does not exist are skipped. When fewer ids than levels are given, find
        // stops at an inner node, and that node's data list is cleared too.
        dimensionInfoBeans.stream().map(this::find)
                .filter(Objects::nonNull)
                .filter(node -> EmptyUtil.isNoEmpty(node.getDataList()))
                .forEach(node -> node.getDataList().clear());
    }

    /**
     * 返回叶子节点
     * @param dimIdList
     * @param dimMemIdList
     * @return
     */
    private TreeNode find( List<Long> dimIdList,List<Long> dimMemIdList){
        //对ID进行排序
        List<Long> sortedMemIdList = sortDimMemIdList(dimIdList, dimMemIdList);
        TreeNode node = root;
        for (Long memId : sortedMemIdList) {
            Map<Long, TreeNode> children = node.getNextDimMemMap();
            // A member id with no child at this level ends the walk with null, so a partial match
            // is never returned. Example: with dimIdSort [A, B], input dimensions [B, A] and
            // members [b1, a1], the ids sort to [a1, b1] and the walk goes root, then a1, then b1.
            node = children.get(memId);
            if (node == null) {
                break;
            }
        }
        // An empty sorted list leaves node at root, which is reported as null.
        return node == root ? null:node;
    }

    /**
     * 排序
     * @param dimIdList
     * @param dimMemIdList
     * @return
     */
    private List<Long> sortDimMemIdList(List<Long> dimIdList,List<Long> dimMemIdList){
        List<Long> sortedList = new ArrayList<>(dimMemIdList.size());
        Map<Long, Integer> dimIdToIdxMap = getDimIdToSortedIdxMap(dimIdList);
        // 按dimIdSort的顺序取成员id
        for(Long dimId:dimIdSort){
            Integer idx = dimIdToIdxMap.get(dimId);
            if(Objects.isNull(idx)){
                logger.info("找不到的维度【{}】",dimId);
                continue;
            }
            sortedList.add(dimMemIdList.get(idx));
        }
        return sortedList;
    }

    /**
     * 获得维度Id到其在列表中下标的映射
     * @param dimIdList
     * @return
     */
    private Map<Long, Integer> getDimIdToSortedIdxMap(List<Long> dimIdList) {
        int size = dimIdList.size();
        Map<Long, Integer> dimIdToIdxMap = new HashMap<>(size);
        for (int i = 0; i< size; i++) {
            // If a dimension id repeats, the later index overwrites the earlier one.
            dimIdToIdxMap.put(dimIdList.get(i), i);
        }
        return dimIdToIdxMap;
    }


    /**
     * 添加头部节点
     * @param treeNode
     * @return
     */
    public boolean addTopVirtualNodes(TreeNode treeNode) {
        topVirtualNodes.add(treeNode);
        return true;
    }

    /**
     * 构建引用
     */
    public void doBuildSumReference(){
        // Copies the nodes into a HashSet, so a node added twice is processed once.
        doBuildSumReference(new HashSet<>(getTopVirtualNodes()));
    }

    /**
     * 把新的节点，添加进去进去，可以做到增量添加
     * @param topVirtualNodes
     */
    public void doBuildSumReference(Set<TreeNode> topVirtualNodes){
        if(EmptyUtil.isEmpty(topVirtualNodes)){
            return;
        }
        logger.info("start doBuildSumReference");

        long currentMillis = System.currentTimeMillis();
        // Each top virtual node is linked independently on the parallel stream. Passing only newly
        // added nodes links just their leaves, which is what makes incremental building possible.
        topVirtualNodes.parallelStream().forEach(topVirtualNode ->{
            doBuildSumReferenceNodes(topVirtualNode);
        });
        logger.info("end doBuildSumReference, cost: {} ms",System.currentTimeMillis()-currentMillis);
    }

    /**
     * 对涉及到的所有节点进行遍历
     * @param topVirtualNode
     */
    private void doBuildSumReferenceNodes(TreeNode topVirtualNode) {
        TreeNode virtualBrother = topVirtualNode.getBrother();
        // 虚拟节点的尾，之后要用来做兄弟直接的比较
        TreeNode topVirtualLeafTail = topVirtualNode.getLeafTail();
        // 虚拟节点的头
        TreeNode topVirtualLeafHead = topVirtualNode.getLeafHead();
        //循环
        for(;;virtualBrother = virtualBrother.getBrother()) {
            if (virtualBrother == null) {
                break;
            }
            // 从头可以用来做比较
            TreeNode virtualLeaf = topVirtualLeafHead;
            TreeNode brotherLeaf = virtualBrother.getLeafHead();
            TreeNode brotherLeafTail = virtualBrother.getLeafTail();
            boolean last = virtualLeaf == topVirtualLeafTail || brotherLeaf == brotherLeafTail;
            // Walks both leaf chains in step, adding each brother leaf as a reference of the leaf
            // at the same position. The last flag is set after advancing, so the pair that reaches
            // a tail is still linked before stopping. Example: leaves v1 to v3 against b1 and b2,
            // with tail b2, link v1-b1 and v2-b2 and then stop. The walk also ends on a null next
            // or when the current leaf is the top virtual node itself.
            while (virtualLeaf != null && brotherLeaf != null) {
                virtualLeaf.addRefNodes(brotherLeaf);
                if (last) {
                    break;
                }
                if (topVirtualNode == virtualLeaf) {
                    break;
                }
                virtualLeaf = virtualLeaf.getNext();
                brotherLeaf = brotherLeaf.getNext();
                if (virtualLeaf == topVirtualLeafTail || brotherLeaf == brotherLeafTail) {
                    last = true;
                }
            }
        }
    }






    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public List<TreeNode> getTopVirtualNodes() {
        return topVirtualNodes;
    }

    public void setTopVirtualNodes(List<TreeNode> topVirtualNodes) {
        this.topVirtualNodes = topVirtualNodes;
    }

    public List<TreeNode> getLeafList() {
        return leafList;
    }

    public void setLeafList(List<TreeNode> leafList) {
        this.leafList = leafList;
    }

    public TreeNode getLeafHead() {
        return leafHead;
    }

    public void setLeafHead(TreeNode leafHead) {
        this.leafHead = leafHead;
    }

    public TreeNode getLeafTail() {
        return leafTail;
    }

    public void setLeafTail(TreeNode leafTail) {
        this.leafTail = leafTail;
    }



    public List<Long> getDimIdSort() {
        return dimIdSort;
    }

    public void setDimIdSort(List<Long> dimIdSort) {
        this.dimIdSort = dimIdSort;
    }

}
