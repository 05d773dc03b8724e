/**
 * A process class in the default package: one service "crm_order" through the process wrapper.
 */
public class crm_order_AIProcess {
}
