/*
 * Builds a DimensionIndexTree by chaining the strategy's dimensions one after another. For each
 * dimension, every current leaf becomes a parent and gets one subtree per member that mirrors the
 * member hierarchy. The new bottom nodes then become the leaves for the next dimension. A member
 * with children also gets a virtual node standing for the member itself. All working state lives
 * in fields that build resets, so setBuildSummaryReference must be called before build for leaves
 * to be chained and leaf ranges recorded under summary nodes.
 */
package kd.tmc.fpm.business.domain.model.index.generate;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;

public class DimensionIndexTreeGenerator  {

    private static final Log logger = LogFactory.getLog(DimensionIndexTreeGenerator.class);

    private IndexTreeGenerateStrategy strategy;


    private List<List<DimensionInfo>> dimGrpList;

    /**
     * 目标，当前生成的树
     */
    private DimensionIndexTree tree;

    /**
     * 当前维度层级的叶子节点, 在依次处理后续维度时，依次从当前层级的叶子节点创建子节点以延伸维度指向路径，
     * 当前层级所有的维度指向路径依次延伸之后，就可以将得到后续层级的维度索引节点作为下一次处理时的当前层级的叶子节点
     */
    private LinkedList<TreeNode> currLeafList;


    /**
     * 当前处理的维度ID
     */
    private Long currDimId;

    /**
     * Off by default. Only when true are top virtual nodes created, and final-level leaves linked
     * through next and range-tracked.
     */
    private boolean buildSummaryReference = false;

    //当前维度层级是否创建为叶子节点
    private boolean buildLeaf;

    public DimensionIndexTreeGenerator(IndexTreeGenerateStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * The root is seeded as the only leaf and given a next-dimension map before any dimension
     * runs, so the first dimension attaches under it. Afterwards currLeafList holds the final
     * level's bottom nodes in creation order. Its ends become the tree's leaf head and tail, which
     * stay unset if nothing was built.
     */
    public DimensionIndexTree build() {
        logger.info("start build");
        long currentTimeMillis = System.currentTimeMillis();
        tree = new DimensionIndexTree();
        //初始化当前叶子节点
        currLeafList = new LinkedList<>();
        //维度组列表，例如vo --> {dimA;dimB} --> {dimC;dimD}
        dimGrpList = strategy.getDimensionGroupList();

        checkArguments();
        //将树根节点添加到当前叶子节点中
        currLeafList.add(tree.getRoot());
        initDimLeaf(tree.getRoot());


        int size = dimGrpList.size();
        for (int i = 0; i < size; i++) {
            List<DimensionInfo> dimGrp = dimGrpList.get(i);
            // Only the last group passes true, so real leaf nodes are made only for the final
            // dimension of the final group.
            buildDim(dimGrp, i == size - 1);
        }

        if (currLeafList.size() > 0) {
            tree.setLeafHead(currLeafList.getFirst());
            tree.setLeafTail(currLeafList.getLast());
        }
        logger.info("end build, cost: {} ms", System.currentTimeMillis() - currentTimeMillis);
        return tree;
    }

    /**
     * Fails the whole build with IllegalArgumentException if any dimension in any group is a
     * detail dimension.
     */
    private void checkArguments() {
        if (dimGrpList.stream().flatMap(Collection::stream).anyMatch(d->d.getDimType() == DimensionType.DETAILDIM)) {
            throw new IllegalArgumentException("Only main dimension can build index tree.");
        }
    }

    private void buildDim(List<DimensionInfo> dimList, boolean lastDimLocation) {
        int size = dimList.size();
        for (int i = 0; i < size; i++) {
            DimensionInfo dimension = dimList.get(i);

            currDimId = dimension.getDimensionId();
            // Dimension IDs are appended in processing order, which records the dimension sequence
            // along every root-to-leaf path.
            tree.getDimIdSort().add(dimension.getDimensionId());

            List<MemberInfo> memberList = strategy.getDimMemberList(dimension);

            //当前维度是同一个维度组中的最后一个
            boolean currDirectionLastDim = i == size - 1;

            //不是维度组的最后一个维度或当前维度组不是整个模板的最后维度组 则不构建叶子节点
            buildLeaf = currDirectionLastDim && lastDimLocation;

            doBuildDim(memberList);
        }
    }


    /**
     * The current leaves are taken over and the list is cleared first, so addLeafNode refills it
     * with this dimension's bottom nodes. With an empty member list it returns after the clear,
     * leaving no parents for any later dimension.
     */
    private void doBuildDim(List<MemberInfo> memberList) {
        List<TreeNode> leafList = fetchCurrLeafList();

        if (EmptyUtil.isEmpty(memberList)) {
            return;
        }

        for (TreeNode pNode : leafList) {
            // Each parent marks itself as the previous-dimension leaf. fillBaseInfo then copies
            // that down the subtree and registers every new node of this dimension in the parent's
            // next-dimension map.
            pNode.setPrevDimLeaf(pNode);
            for (MemberInfo member : memberList) {
                buildMemberTree(pNode, member, false);
            }
        }
    }


    private List<TreeNode> fetchCurrLeafList() {
        List<TreeNode> leafList = new LinkedList<>(this.currLeafList);
        currLeafList.clear();
        return leafList;
    }

    /**
     * Mirrors a member subtree under pNode. A member with children becomes an inner node, then a
     * virtual child with the same member ID, then its children in order. A childless member
     * becomes this dimension's bottom node. Example: A with children B and C gives inner A holding
     * vA, B, C, and currLeafList receives vA, B, C.
     */
    private TreeNode buildMemberTree(TreeNode pNode, MemberInfo member, boolean isVirtualBrother) {
        TreeNode treeNode;

        List<MemberInfo> children = member.getChildren();

        if (children.size() > 0) {
            treeNode = createNormalNode(pNode, member);

            // Children of a top summary member pass true, so each marks itself as top brother. Its
            // descendants inherit that through fillBaseInfo, and their leaf range is recorded on
            // it.
            if (isVirtualBrother) {
                treeNode.setTopBrotherNode(treeNode);
            }

            // A top virtual node requires summary references on in both generator and strategy, a
            // summary member, and no ancestor already owning one, so top virtual nodes never nest.
            boolean curContainsTopVNode = this.buildSummaryReference
                    && treeNode.getTopVNode() == null
                    && strategy.buildSummaryReference()
                    && strategy.isSummaryNode(member);

            TreeNode vNode = buildVirtualNode(member, treeNode, curContainsTopVNode);

            for (MemberInfo child : children) {
                TreeNode childNode = buildMemberTree(treeNode, child, curContainsTopVNode);

                // vA and its direct children's nodes form a brother chain, e.g. vA to B to C.
                if (curContainsTopVNode) {
                    vNode.setBrother(childNode);
                    vNode = childNode;
                }
            }
        } else {
            if (buildLeaf) {
                treeNode = createLeafNode(pNode, member);
                // A leaf is a summary exactly when it lies below a top virtual node.
                treeNode.setSummary(treeNode.getTopVNode() != null);
            } else {
                treeNode = createNormalNode(pNode, member);
                initDimLeaf(treeNode);
            }

            if (isVirtualBrother) {
                treeNode.setTopBrotherNode(treeNode);
            }

            addLeafNode(treeNode);
        }
        return treeNode;
    }

    /**
     * On the final level the virtual node is registered as a tree leaf. Otherwise it gets a
     * next-dimension map so the following dimension can hang under it.
     */
    private TreeNode buildVirtualNode(MemberInfo member, TreeNode treeNode, boolean curContainsTopVNode) {
        TreeNode vNode =  createVirtualNode(treeNode, member);
        if (curContainsTopVNode) {
            tree.addTopVirtualNodes(vNode);
            // The top virtual node is its own top, so nodes later built under it through following
            // dimensions inherit it and report their leaf range to it.
            vNode.setTopVNode(vNode);
        }

        if (buildLeaf) {
            vNode.setLeaf(true);
            tree.addLeafNode(vNode);
            vNode.setSummary(vNode.getTopVNode() != null);
        } else {
            initDimLeaf(vNode);
        }

        addLeafNode(vNode);

        return vNode;
    }

    private void addLeafNode(TreeNode node) {
        //构建汇总引用且处于最后一个维度时，串联叶子节点链表并记录顶层节点的叶子范围
        if (buildSummaryReference && buildLeaf) {
            // Each final leaf is linked from the previous one, giving a depth-first leaf list. For
            // each tracked top node, the head is set once and the tail moves to the newest leaf.
            if (currLeafList.size() > 0) {
                currLeafList.getLast().setNext(node);
            }

            setLeafNode(node.getTopVNode(), node);
            setLeafNode(node.getTopBrotherNode(), node);
        }
        currLeafList.add(node);
    }

    private void setLeafNode(TreeNode topVirtualNode, TreeNode node) {
        if (topVirtualNode != null) {
            if (topVirtualNode.getLeafHead() == null) {
                topVirtualNode.setLeafHead(node);
            }
            topVirtualNode.setLeafTail(node);
        }
    }

    private TreeNode createLeafNode(TreeNode pNode, MemberInfo member) {
        TreeNode leafNode = new TreeNode();
        leafNode.setLeaf(true);
        tree.getLeafList().add(leafNode);
        fillBaseInfo(leafNode, pNode, member);
        return leafNode;
    }


    private TreeNode createNormalNode(TreeNode pNode, MemberInfo member) {
        TreeNode treeNode = new TreeNode();
        fillBaseInfo(treeNode, pNode, member);
        return treeNode;
    }

    private TreeNode createVirtualNode(TreeNode pNode, MemberInfo member) {
        TreeNode virtualNode = new TreeNode();
        virtualNode.setVirtual(true);
        fillBaseInfo(virtualNode, pNode, member);
        return virtualNode;
    }

    /**
     * 为节点填充基础信息
     *
     * @param node
     * @param pNode
     * @param member
     */
    private void fillBaseInfo(TreeNode node, TreeNode pNode, MemberInfo member) {
        node.setParent(pNode);
        node.setDimId(this.currDimId);
        node.setMemId(member.getMemberId());
        node.setPrevDimLeaf(pNode.getPrevDimLeaf());
        node.setTopVNode(pNode.getTopVNode());
        node.setTopBrotherNode(pNode.getTopBrotherNode());
        // The map is keyed by member ID, so a later node with the same ID replaces an earlier one.
        // This is why a member's virtual node, made right after its inner node, ends up as that
        // ID's entry.
        node.getPrevDimLeaf().getNextDimMemMap().put(node.getMemId(), node);
    }

    /**
     * 初始化叶子节点的下一维度节点Map
     *
     * @param node
     */
    private void initDimLeaf(TreeNode node) {
        node.setNextDimMemMap(new HashMap<>(8));
    }


    public void setBuildSummaryReference(boolean buildSummaryReference) {
        this.buildSummaryReference = buildSummaryReference;
    }
}
