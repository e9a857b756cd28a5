/*
 * Maps the XML reply of a dealer-user authentication call onto nested Java objects through Simple
 * XML annotations. Data is read along Envelope, Body, AutenticarUsuarioDealerResponse,
 * AutenticarUsuarioDealerResult and then Authentication, which holds the status, tokens, user
 * profile, password-expiry alert, dealer list and permissions. Every element is optional and every
 * class is non-strict, so a missing level simply leaves that field null. Callers walking the chain
 * must null-check each step.
 */
package calbebex.comission.keycloakspi.dtos;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies accessors, equals and hashCode, a builder and both constructors. The no-argument
 * constructor is the one Simple XML can use, since the all-arguments constructor's parameters
 * carry no annotations.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Root(name = "Envelope", strict = false)
public class AutenticarUsuarioDealerResponseDTO {

    /**
     * Null when the reply has no Body, so reading authentication data must first check this field.
     */
    @Element(name = "Body", required = false)
    private Body body;

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "Body", strict = false)
    public static class Body {

        @Element(name = "AutenticarUsuarioDealerResponse", required = false)
        private AutenticarUsuarioDealerResponse autenticarUsuarioDealerResponse;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "AutenticarUsuarioDealerResponse", strict = false)
    public static class AutenticarUsuarioDealerResponse {

        @Element(name = "AutenticarUsuarioDealerResult", required = false)
        private AutenticarUsuarioDealerResult autenticarUsuarioDealerResult;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "AutenticarUsuarioDealerResult", strict = false)
    public static class AutenticarUsuarioDealerResult {

        @Element(name = "Authentication", required = false)
        private Authentication authentication;
    }

    /**
     * Holds the payload callers actually use. Every field is optional and reads as null when its
     * element is absent.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "Authentication", strict = false)
    public static class Authentication {

        /**
         * Status, transaction code and the day count are kept as raw strings, so any numeric or
         * enum meaning must be parsed by the caller.
         */
        @Element(name = "AuthenticationStatus", required = false)
        private String authenticationStatus;

        @Element(name = "AuthenticationStatusTexto", required = false)
        private String authenticationStatusTexto;

        @Element(name = "FalhasAutenticacao", required = false)
        private String falhasAutenticacao;

        @Element(name = "TokenAutenticacao", required = false)
        private String tokenAutenticacao;

        @Element(name = "TokenAutorizacao", required = false)
        private String tokenAutorizacao;

        @Element(name = "AlertaExpiracaoSenha", required = false)
        private AlertaExpiracaoSenha alertaExpiracaoSenha;

        @Element(name = "CodigoTransacao", required = false)
        private String codigoTransacao;

        @Element(name = "StatusTransacao", required = false)
        private String statusTransacao;

        @Element(name = "CpfCnpj", required = false)
        private String cpfCnpj;

        @Element(name = "Dealer", required = false)
        private String dealer;

        @Element(name = "NomeCompleto", required = false)
        private String nomeCompleto;

        /**
         * Uses the Boolean wrapper type rather than boolean, so an absent element stays null
         * instead of turning into false. Callers should not unbox it blindly.
         */
        @Element(name = "UsuarioMaster", required = false)
        private Boolean usuarioMaster;

        @Element(name = "SenhaExpirada", required = false)
        private Boolean senhaExpirada;

        @Element(name = "Bloqueado", required = false)
        private Boolean bloqueado;

        @Element(name = "DataAtualizacao", required = false)
        private String dataAtualizacao;

        @Element(name = "Cargo", required = false)
        private String cargo;

        @Element(name = "NomeDealer", required = false)
        private String nomeDealer;

        @Element(name = "Montadora", required = false)
        private String montadora;

        @Element(name = "Filial", required = false)
        private String filial;

        @Element(name = "Email", required = false)
        private String email;

        /**
         * Because the list is inline, each repeated Dealers element directly under Authentication
         * becomes one list entry, with no wrapping container element. With no such element the
         * list stays null, not empty.
         */
        @ElementList(name = "Dealers", inline = true, required = false)
        private List<Dealers> dealers;

        @Element(name = "NomeFilial", required = false)
        private String nomeFilial;

        @Element(name = "CnpjDealer", required = false)
        private String cnpjDealer;

        @Element(name = "CodigoSeguradora", required = false)
        private String codigoSeguradora;

        @Element(name = "CodigoEscritorio", required = false)
        private String codigoEscritorio;

        @Element(name = "Permissoes", required = false)
        private Permissoes permissoes;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "AlertaExpiracaoSenha", strict = false)
    public static class AlertaExpiracaoSenha {

        @Element(name = "DiasRestantesParaTroca", required = false)
        private String diasRestantesParaTroca;

        @Element(name = "ExibirAlerta", required = false)
        private Boolean exibirAlerta;

        @Element(name = "Mensagem", required = false)
        private String mensagem;
    }

    /**
     * Each list entry wraps exactly one Dealer element. Reaching a code therefore takes
     * dealers.get(i).getDealer().getCodigo().
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "Dealers", strict = false)
    public static class Dealers {

        @Element(name = "Dealer", required = false)
        private Dealer dealer;
    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "Dealer", strict = false)
    public static class Dealer {

        @Element(name = "Codigo", required = false)
        private String codigo;

        @Element(name = "Nome", required = false)
        private String nome;
    }

    /**
     * Declares the namespace with prefix "a" for this element, matching the namespace of the
     * permission strings inside it.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @Root(name = "Permissoes", strict = false)
    @Namespace(reference = "http://schemas.microsoft.com/2003/10/Serialization/Arrays", prefix = "a")
    public static class Permissoes {

        /**
         * Each child element named string adds one permission text to this list, in document
         * order. For example, two string children give a list of size two.
         */
        @ElementList(entry = "string", inline = true, required = false)
        private List<String> listaPermissoes;
    }
}
