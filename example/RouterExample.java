// Example: the host's part of the service router, run with Java's single-file launcher (see the
// README). Starts the modules (with the main csf.xml this process registers itself in ZooKeeper),
// prints the host list of the center given as the first argument (and the service info of the
// service code given as the second), waits for Enter, then unregisters.
import com.ai.aif.csf.common.utils.TenantUtil;
import com.ai.aif.csf.module.ModuleManager;
import com.ai.aif.csf.servicerouter.ServiceRouter;
import com.ai.aif.csf.servicerouter.common.RouterInfo;

public class RouterExample {

    public static void main(String[] args) throws Exception {
        // Without a first argument this throws ArrayIndexOutOfBoundsException before any module
        // starts.
        String center = args[0];
        // With a single argument the center code is also used as the service code, and no service
        // info is printed.
        String serviceCode = args.length > 1 ? args[1] : center;
        ModuleManager.start();

        RouterInfo routerInfo = new RouterInfo();
        routerInfo.setCentercode(center);
        routerInfo.setServicecode(serviceCode);
        System.out.println("hosts of " + center + ": "
                + ServiceRouter.getHostList(TenantUtil.getTenant(), center, false, routerInfo));
        if (args.length > 1) {
            System.out.println("service " + serviceCode + ": " + ServiceRouter.getServiceInfo(serviceCode, "1.0"));
        }

        System.out.println("press Enter to unregister and exit");
        // Blocks until a byte arrives on standard input; the process stays registered meanwhile.
        System.in.read();
        ServiceRouter.unRegister();
        System.out.println("unregistered");
    }
}
